/*
 * Robolectric tests that call framework internals directly. They cover a process map keyed by name
 * and uid, a parcel round trip of process stats, a comparator over process states, an action bar
 * animation listener, and the resolver activity's refresh when packages change. Each test builds
 * its subject, calls one helper object by hand instead of waiting for the framework to call it,
 * and asserts on the visible effect. The chooser test turns on ShadowAppGlobals through its own
 * @Config, and resolveInfo builds the small entries that the shadow package manager returns for
 * the chooser intent.
 */
package com.android.internal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AppGlobals;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void processMapKeysByNameAndUid() {
        ProcessMap<String> map = new ProcessMap<>();
        // The assertion shows that put hands back the value it stored, so the first insert under
        // ("proc", 1) yields "a" itself.
        assertEquals("a", map.put("proc", 1, "a"));
        map.put("proc", 2, "b");
        assertEquals("a", map.get("proc", 1));
        assertEquals("b", map.get("proc", 2));
        assertNull(map.get("other", 1));
        // Each uid under a name is removed on its own. Once the last uid goes, the name itself
        // disappears from the outer map, as the check on getMap shows.
        map.remove("proc", 1);
        assertNull(map.get("proc", 1));
        map.remove("proc", 2);
        assertFalse(map.getMap().containsKey("proc"));
    }

    @Test
    public void processStatsReadBackWhatTheyWrote() {
        ProcessStats stats = new ProcessStats(true);
        // Registers one process state so there is an entry under "proc" to survive the write and
        // read.
        stats.getProcessStateLocked("pkg", 1000, "proc");
        Parcel parcel = Parcel.obtain();
        stats.writeToParcel(parcel, 0);
        // Rewinds the parcel so the reader starts at the first byte written rather than at the
        // end.
        parcel.setDataPosition(0);
        ProcessStatsClosure creator = new ProcessStatsClosure();
        ProcessStats read = creator.createFromParcel(parcel);
        assertEquals(2, creator.newArray(2).length);
        // A null mReadError means the reader accepted everything that writeToParcel produced.
        assertNull(read.mReadError);
        assertTrue(read.mProcesses.getMap().containsKey("proc"));
    }

    @Test
    public void processStatesAreOrderedByTime() {
        ProcessStats stats = new ProcessStats(true);
        ProcessStats.ProcessState a = stats.getProcessStateLocked("pkg", 1000, "a");
        ProcessStats.ProcessState b = stats.getProcessStateLocked("pkg", 1000, "b");
        // a gets the larger total time, so an ascending sort must move b ahead of a. Raising b to
        // the same 20 later makes compare return 0.
        a.mTmpTotalTime = 20;
        b.mTmpTotalTime = 10;
        List<ProcessStats.ProcessState> list = new ArrayList<>(Arrays.asList(a, b));
        Collections.sort(list, new ProcessStatsClosure2(stats));
        assertEquals(Arrays.asList(b, a), list);
        b.mTmpTotalTime = 20;
        assertEquals(0, new ProcessStatsClosure2(stats).compare(a, b));
    }

    @Test
    public void actionBarSlideRedrawsTheBarsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarImpl bar = (ActionBarImpl) activity.getActionBar();
        // The container is read by reflection and detached from its real parent. It can then be
        // hung under a FrameLayout that records calls to invalidate.
        View container = ReflectionHelpers.getField(bar, "mContainerView");
        ((ViewGroup) container.getParent()).removeView(container);
        boolean[] invalidated = {false};
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void invalidate() {
                invalidated[0] = true;
            }
        };
        parent.addView(container);
        // Cleared after addView so that only the animation listener's call can set the flag.
        invalidated[0] = false;
        // The listener gets a null animation, so the check covers only that an update invalidates
        // the container's parent.
        new ActionBarImplClosure3(bar).onAnimationUpdate(null);
        assertTrue(invalidated[0]);
    }

    /** The sandbox's package service has no last chosen activity: a Proxy answers null for it. */
    @DoNotInstrument
    @Implements(AppGlobals.class)
    public static class ShadowAppGlobals {
        /**
         * Wraps the sandbox package manager in a dynamic proxy. Every method is forwarded to the
         * host with method.invoke, except getLastChosenActivity, which answers null without
         * reaching the host.
         */
        @Implementation
        protected static IPackageManager getPackageManager() {
            Object host = ShadowActivityThread.getPackageManager();
            return (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                    new Class<?>[] {IPackageManager.class}, (proxy, method, args) ->
                            method.getName().equals("getLastChosenActivity") ? null : method.invoke(host, args));
        }
    }

    /**
     * The shadow applies to this test only, because it is listed here and not on the class.
     */
    @Test
    @Config(shadows = ShadowAppGlobals.class)
    public void packageChangesRefreshTheChooserList() {
        Intent intent = new Intent("test.action.CHOOSE");
        ActivityController<ResolverActivity> controller = Robolectric.buildActivity(ResolverActivity.class, new Intent(intent));
        // The shadow is extracted before setup, so both entries are registered when the activity
        // first queries the package manager.
        ShadowPackageManager pm = Shadow.extract(controller.get().getPackageManager());
        pm.addResolveInfoForIntent(intent, resolveInfo("one"));
        pm.addResolveInfoForIntent(intent, resolveInfo("two"));
        // setup drives the activity through its lifecycle, and the adapter then holds the two
        // registered entries.
        ResolverActivity resolver = controller.setup().get();
        BaseAdapter adapter = ReflectionHelpers.getField(resolver, "mAdapter");
        assertEquals(2, adapter.getCount());
        // A third entry added after setup shows up only if onSomePackagesChanged makes the adapter
        // query the package manager again. The count going from 2 to 3 proves it does.
        pm.addResolveInfoForIntent(intent, resolveInfo("three"));
        new ResolverActivityClosure(resolver).onSomePackagesChanged();
        assertEquals(3, adapter.getCount());
    }

    /**
     * Builds the least a resolver entry needs. For "one" the package is test.one, the activity is
     * test.one.Main, and the application info carries the same package. The label is set through
     * nonLocalizedLabel, so no resources have to be loaded.
     */
    private static ResolveInfo resolveInfo(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "test." + name;
        info.activityInfo.name = "test." + name + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
        info.nonLocalizedLabel = name;
        return info;
    }
}
