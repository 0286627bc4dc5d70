/*
 * Tests helper objects of the window policy one at a time: the bar controller's status bar
 * runnable, the immersive mode confirmation and its ClingWindowView listeners, and callbacks of
 * PhoneWindowManager. Framework services are replaced with fake, a dynamic proxy that appends each
 * call to the shared calls list, so tests assert on the exact sequence of calls made. clingView
 * builds ClingWindowView by reflection, and tests set the fields each listener reads, including
 * this$0 where the outer confirmation is needed. windowManagerWithBars wires fake bar windows into
 * a PhoneWindowManager so swipe callbacks can change each bar controller's mTransientBarState.
 */
package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.view.InputChannel;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerPolicy;
import android.widget.FrameLayout;
import com.android.internal.statusbar.IStatusBarService;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class PolicyImplTest {
    private final Context context = RuntimeEnvironment.application;
    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<String> calls = new ArrayList<>();

    /** A Proxy of a framework interface that records each call as "name[args]"; it may throw instead. */
    private <T> T fake(Class<T> type, Throwable thrown) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // args is null for methods without parameters, so those are recorded as the bare name,
            // such as "getWindowManagerLock".
            calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
            // The call is recorded before the throw, so a failing call still counts once in calls.
            if (thrown != null) throw thrown;
            // A boolean result must not be null, because unboxing null would throw, so boolean
            // methods answer false. Methods declared to return Object get the non-null calls list,
            // and all others get null.
            if (method.getReturnType() == boolean.class) return false;
            return method.getReturnType() == Object.class ? calls : null;
        }));
    }

    private FrameLayout clingView() {
        // The nested view class is loaded by its binary name, with $ separating it from
        // ImmersiveModeConfirmation, and built with its no-argument constructor.
        return (FrameLayout) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.android.internal.policy.impl.ImmersiveModeConfirmation$ClingWindowView"));
    }

    @Test
    public void barControllerRunnableSendsTheWindowStateToTheStatusBarService() {
        BarController controller = new BarController("StatusBar", 1, 2, 4, 5, 8);
        ReflectionHelpers.setField(controller, "mStatusBarService", fake(IStatusBarService.class, null));
        // The recorded arguments are 5, passed to the BarController constructor, and 2, passed to
        // the runnable.
        new BarController$1(controller, 2).run();
        assertEquals(List.of("setWindowState[5, 2]"), calls);
    }

    @Test
    public void aFailedStatusBarCallDropsTheCachedService() {
        BarController controller = new BarController("StatusBar", 1, 2, 4, 5, 8);
        ReflectionHelpers.setField(controller, "mStatusBarService", fake(IStatusBarService.class, new RemoteException()));
        // The RemoteException does not escape run. Afterwards the cached mStatusBarService is
        // cleared to null, so a later call has to obtain the service again.
        new BarController$1(controller, 0).run();
        assertEquals(1, calls.size());
        assertNull(ReflectionHelpers.getField(controller, "mStatusBarService"));
    }

    @Test
    public void confirmingRemembersThePackageAndHidesTheCling() {
        ImmersiveModeConfirmation confirmation = new ImmersiveModeConfirmation(context);
        // The fake window manager records removeView, so the test can check which view was taken
        // off the screen.
        ReflectionHelpers.setField(confirmation, "mWindowManager", fake(WindowManager.class, null));
        FrameLayout cling = clingView();
        ReflectionHelpers.setField(confirmation, "mClingWindow", cling);
        // Running with a package adds it to mConfirmedPackages, removes the cling through the
        // window manager and clears mClingWindow.
        new ImmersiveModeConfirmation$1(confirmation, "com.example").run();
        assertTrue(ReflectionHelpers.<java.util.Collection<?>>getField(confirmation, "mConfirmedPackages").contains("com.example"));
        assertEquals(List.of("removeView[" + cling + "]"), calls);
        assertNull(ReflectionHelpers.getField(confirmation, "mClingWindow"));
    }

    @Test
    public void confirmingWithoutAPackageRemembersNothing() {
        ImmersiveModeConfirmation confirmation = new ImmersiveModeConfirmation(context);
        // With a null package, run adds nothing to mConfirmedPackages.
        new ImmersiveModeConfirmation$1(confirmation, null).run();
        assertTrue(ReflectionHelpers.<java.util.Collection<?>>getField(confirmation, "mConfirmedPackages").isEmpty());
    }

    @Test
    public void relayoutGivesAnAttachedClingLayoutTheBubbleParams() {
        FrameLayout cling = clingView();
        ImmersiveModeConfirmation confirmation = new ImmersiveModeConfirmation(context);
        // this$0 is the field holding the enclosing confirmation. It must be set by hand because
        // the cling was built without one.
        ReflectionHelpers.setField(cling, "this$0", confirmation);
        FrameLayout layout = new FrameLayout(context);
        ReflectionHelpers.setField(cling, "mClingLayout", layout);
        ViewGroup.LayoutParams detached = new ViewGroup.LayoutParams(1, 1);
        // While the layout has no parent, the runnable leaves its layout params as the same
        // object.
        layout.setLayoutParams(detached);
        new ImmersiveModeConfirmation$ClingWindowView$1(cling).run();
        assertSame(detached, layout.getLayoutParams());

        // Once the layout has a parent, running again gives it params of the same class and width
        // as getBubbleLayoutParams returns.
        new FrameLayout(context).addView(layout);
        new ImmersiveModeConfirmation$ClingWindowView$1(cling).run();
        ViewGroup.LayoutParams bubble = ReflectionHelpers.callInstanceMethod(confirmation, "getBubbleLayoutParams");
        assertEquals(bubble.width, layout.getLayoutParams().width);
        assertEquals(bubble.getClass(), layout.getLayoutParams().getClass());
    }

    @Test
    public void aConfigurationChangeRepostsTheRelayoutOnly() {
        FrameLayout cling = clingView();
        // The relayout runnable is replaced with one that only records "relayout", so any repost
        // shows up in calls.
        ReflectionHelpers.setField(cling, "mUpdateLayoutRunnable", (Runnable) () -> calls.add("relayout"));
        ImmersiveModeConfirmation$ClingWindowView$2 receiver = new ImmersiveModeConfirmation$ClingWindowView$2(cling);
        // A screen-off broadcast posts nothing. Only a configuration change reposts the relayout,
        // as the second check shows.
        receiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF));
        runPostedActions();
        assertTrue(calls.isEmpty());
        receiver.onReceive(context, new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        runPostedActions();
        assertEquals(List.of("relayout"), calls);
    }

    /** An unattached view posts to the view root's run queue; hand its actions to the main looper and run them. */
    private void runPostedActions() {
        // getRunQueue is called statically on ViewRootImpl. executeActions then hands the queued
        // actions to a handler on the main looper, which idleMainLooper runs.
        Object runQueue = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.ViewRootImpl"), "getRunQueue");
        ReflectionHelpers.callInstanceMethod(runQueue, "executeActions", ReflectionHelpers.ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theOkButtonConfirms() {
        FrameLayout cling = clingView();
        ReflectionHelpers.setField(cling, "mConfirm", (Runnable) () -> calls.add("confirm"));
        // A null view works here, and the click runs mConfirm exactly once.
        new ImmersiveModeConfirmation$ClingWindowView$3(cling).onClick(null);
        assertEquals(List.of("confirm"), calls);
    }

    @Test
    public void theColourAnimationSetsTheBackgroundColour() {
        FrameLayout cling = clingView();
        ColorDrawable color = new ColorDrawable(0);
        ReflectionHelpers.setField(cling, "mColor", color);
        // The start and end values are the same, so the animated value at play time 0 is that
        // value whatever the interpolation. The listener must copy it into mColor.
        ValueAnimator animator = ValueAnimator.ofInt(0x80112233, 0x80112233);
        animator.setCurrentPlayTime(0);
        new ImmersiveModeConfirmation$ClingWindowView$4(cling).onAnimationUpdate(animator);
        assertEquals(0x80112233, color.getColor());
    }

    private PhoneWindowManager windowManagerWithBars(boolean navigationBarOnBottom) {
        PhoneWindowManager manager = new PhoneWindowManager();
        manager.mContext = context;
        manager.mWindowManagerFuncs = fake(WindowManagerPolicy.WindowManagerFuncs.class, null);
        // The swipe handling reaches the confirmation object, so the manager gets a real one with
        // the test context.
        ReflectionHelpers.setField(manager, "mImmersiveModeConfirmation", new ImmersiveModeConfirmation(context));
        manager.mStatusBar = fake(WindowManagerPolicy.WindowState.class, null);
        manager.mNavigationBar = fake(WindowManagerPolicy.WindowState.class, null);
        manager.mNavigationBarOnBottom = navigationBarOnBottom;
        // Each bar controller's mWin is set to the same fake window the manager holds, so the
        // controllers act on the manager's bars.
        ReflectionHelpers.setField(ReflectionHelpers.getField(manager, "mStatusBarController"), "mWin", manager.mStatusBar);
        ReflectionHelpers.setField(ReflectionHelpers.getField(manager, "mNavigationBarController"), "mWin", manager.mNavigationBar);
        return manager;
    }

    /**
     * Reads mTransientBarState from the named controller field of the manager.
     */
    private static int transientState(PhoneWindowManager manager, String controller) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(manager, controller), "mTransientBarState");
    }

    @Test
    public void swipesShowTheBarOnThatEdge() {
        PhoneWindowManager manager = windowManagerWithBars(true);
        PhoneWindowManagerClosure6 swipes = new PhoneWindowManagerClosure6(manager);
        // With the navigation bar on the bottom, a swipe from the right leaves the navigation
        // state at 0. A swipe from the top moves the status bar state to 1, and a swipe from the
        // bottom moves the navigation state to 1.
        swipes.onSwipeFromRight();
        assertEquals(0, transientState(manager, "mNavigationBarController"));
        swipes.onSwipeFromTop();
        assertEquals(1, transientState(manager, "mStatusBarController"));
        swipes.onSwipeFromBottom();
        assertEquals(1, transientState(manager, "mNavigationBarController"));
    }

    @Test
    public void aSwipeFromTheRightShowsANavigationBarOnTheRight() {
        PhoneWindowManager manager = windowManagerWithBars(false);
        PhoneWindowManagerClosure6 swipes = new PhoneWindowManagerClosure6(manager);
        // With the navigation bar on the right, a bottom swipe leaves it at 0 and a right swipe
        // moves it to 1.
        swipes.onSwipeFromBottom();
        assertEquals(0, transientState(manager, "mNavigationBarController"));
        swipes.onSwipeFromRight();
        assertEquals(1, transientState(manager, "mNavigationBarController"));
    }

    @Test
    public void onlyASuccessfulKeyguardExitGoesHome() {
        PhoneWindowManager manager = new PhoneWindowManager();
        List<Intent> started = new ArrayList<>();
        // Overriding startActivityAsUser captures each intent the callback starts, without
        // starting anything.
        manager.mContext = new ContextWrapper(context) {
            @Override
            public void startActivityAsUser(Intent intent, UserHandle user) {
                started.add(intent);
            }
        };
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ReflectionHelpers.setField(manager, "mHomeIntent", home);
        PhoneWindowManagerClosure7 callback = new PhoneWindowManagerClosure7(manager);
        // A false result starts nothing. A true result starts exactly mHomeIntent.
        callback.onKeyguardExitResult(false);
        assertTrue(started.isEmpty());
        callback.onKeyguardExitResult(true);
        assertEquals(List.of(home), started);
    }

    @Test
    public void clearsTheForcedHideNavigationFlagAndReevaluates() {
        PhoneWindowManager manager = new PhoneWindowManager();
        manager.mWindowManagerFuncs = fake(WindowManagerPolicy.WindowManagerFuncs.class, null);
        // Both flags are set, and run must clear only SYSTEM_UI_FLAG_HIDE_NAVIGATION, leaving
        // SYSTEM_UI_FLAG_FULLSCREEN. The recorded calls show the lock is obtained before the
        // status bar visibility is reevaluated.
        manager.mForceClearedSystemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        new PhoneWindowManagerClosure8(manager).run();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, manager.mForceClearedSystemUiFlags);
        assertEquals(List.of("getWindowManagerLock", "reevaluateStatusBarVisibility"), calls);
    }

    @Test
    public void theFactoryBuildsAHideNavigationReceiver() {
        PhoneWindowManager manager = new PhoneWindowManager();
        // The factory's receiver is checked by its simple class name. Its this$0 must be the
        // manager that built the factory.
        Object receiver = new PhoneWindowManagerClosure9(manager).createInputEventReceiver(new InputChannel(), Looper.getMainLooper());
        assertEquals("HideNavInputEventReceiver", receiver.getClass().getSimpleName());
        assertSame(manager, ReflectionHelpers.getField(receiver, "this$0"));
    }
}
