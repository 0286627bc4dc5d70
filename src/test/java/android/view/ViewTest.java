/*
 * Robolectric tests that drive the view package's helper listener and runnable classes against a
 * real window. setUp puts a FrameLayout holding one 10x10 child into an activity's content and
 * keeps the ViewRootImpl the group gets. Each test wraps one helper around the group, the root or
 * a navigation handler. It primes private state through ReflectionHelpers, calls the callback once
 * or twice, then reads the fields back. setUp runs before every test, so state planted by one test
 * never reaches another.
 */
package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemProperties;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    private Activity activity;
    private FrameLayout group;
    private View child;
    private ViewRootImpl root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new FrameLayout(activity);
        child = new View(activity);
        group.addView(child, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(group);
        // Runs the queued traversal, so the group is attached and laid out before its root is read
        // below.
        ShadowLooper.idleMainLooper();
        root = group.getViewRootImpl();
    }

    @Test
    public void aDisappearingChildIsHeldUntilItsTransitionEnds() {
        // The listener is built on group, and each transition call below passes that same group as
        // the parent.
        ViewGroupClosure3 listener = new ViewGroupClosure3(group);
        LayoutTransition transition = new LayoutTransition();
        listener.startTransition(transition, group, child, LayoutTransition.APPEARING);
        // An APPEARING start leaves the held-views list uncreated, so the list appears only when a
        // view starts disappearing.
        assertNull(ReflectionHelpers.getField(group, "mTransitioningViews"));
        listener.startTransition(transition, group, child, LayoutTransition.DISAPPEARING);
        // The same list object is kept and checked after the end call, so the last assert sees the
        // child removed from this list.
        List<View> held = ReflectionHelpers.getField(group, "mTransitioningViews");
        assertTrue(held.contains(child));
        listener.endTransition(transition, group, child, LayoutTransition.DISAPPEARING);
        assertFalse(held.contains(child));
    }

    @Test
    public void aLayoutSuppressedDuringTheTransitionIsReplayedOnce() {
        ViewGroupClosure3 listener = new ViewGroupClosure3(group);
        // Checked first, so the true read after the closure can only come from the replayed
        // request.
        assertFalse(group.isLayoutRequested());
        // Marks a layout as asked for while layout was suppressed; ending a CHANGE_APPEARING
        // transition must turn it into one real request and clear the flag.
        ReflectionHelpers.setField(group, "mLayoutCalledWhileSuppressed", true);
        listener.endTransition(new LayoutTransition(), group, child, LayoutTransition.CHANGE_APPEARING);
        assertTrue(group.isLayoutRequested());
        assertFalse((boolean) ReflectionHelpers.getField(group, "mLayoutCalledWhileSuppressed"));
    }

    @Test
    public void theResizeBufferIsDestroyedAndDropped() {
        // A one-element array lets the anonymous layer record the call from inside its method.
        final boolean[] destroyed = { false };
        // Only destroy records anything; the other overrides fill out the abstract layer type with
        // no-ops, false or null.
        root.mResizeBuffer = new HardwareLayer() {
            public void destroy() { destroyed[0] = true; }
            public void setOpaque(boolean opaque) {}
            public boolean isValid() { return true; }
            public boolean resize(int width, int height) { return false; }
            public HardwareCanvas getCanvas() { return null; }
            public HardwareCanvas start(android.graphics.Canvas canvas) { return null; }
            public HardwareCanvas start(android.graphics.Canvas canvas, Rect dirty) { return null; }
            public void end(android.graphics.Canvas canvas) {}
            public boolean copyInto(android.graphics.Bitmap bitmap) { return false; }
            public void setTransform(android.graphics.Matrix matrix) {}
            public void redrawLater(DisplayList displayList, Rect dirty) {}
            public void clearStorage() {}
        };
        // Running the closure must both destroy the layer and drop the root's reference to it.
        new ViewRootImplClosure(root).run();
        assertTrue(destroyed[0]);
        assertNull(root.mResizeBuffer);
    }

    @Test
    public void layoutsRequestedDuringTheSecondPassAreRequestedAgain() {
        // False first, so the true after run() comes from the closure requesting layout again for
        // each view in the list.
        assertFalse(child.isLayoutRequested());
        ArrayList<View> requesters = new ArrayList<View>();
        requesters.add(child);
        new ViewRootImplClosure2(root, requesters).run();
        assertTrue(child.isLayoutRequested());
        // The closure also logs a warning under the View tag naming the improper requester; the
        // first message is matched by its prefix.
        assertTrue(ShadowLog.getLogsForTag("View").get(0).msg.startsWith("requestLayout() improperly called by "));
    }

    @Test
    public void aProfilingFrameRedrawsTheWholeWindowAndPostsTheProfilerAgain() {
        // Counts profiler calls from inside the anonymous callback.
        final int[] frames = { 0 };
        ReflectionHelpers.setField(root, "mRenderProfiler", new Choreographer.FrameCallback() {
            public void doFrame(long frameTimeNanos) {
                frames[0]++;
            }
        });
        ReflectionHelpers.setField(root, "mRenderProfilingEnabled", true);
        // Emptied, so the full-window rectangle asserted below can only come from the profiling
        // frame.
        root.mDirty.setEmpty();
        // With profiling on, one frame marks the whole window dirty, schedules a traversal and
        // posts the profiler again.
        new ViewRootImplClosure3(root).doFrame(0);
        assertEquals(new Rect(0, 0, root.mWidth, root.mHeight), root.mDirty);
        assertTrue(root.mTraversalScheduled);
        // Advancing the looper by 100 ms lets the posted profiler run; a count of exactly one
        // shows a single post.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, frames[0]);
        // With profiling switched off, a second frame must not post the profiler, so the count
        // stays at one.
        ReflectionHelpers.setField(root, "mRenderProfilingEnabled", false);
        new ViewRootImplClosure3(root).doFrame(0);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("profiling off: the profiler is not posted again", 1, frames[0]);
    }

    @Test
    public void debugPropertiesAreReloadedIntoTheRoot() {
        // All three debug properties are set true before the reload reads them.
        SystemProperties.set("viewroot.profile_rendering", "true");
        SystemProperties.set("config.disable_media", "true");
        SystemProperties.set("debug.layout", "true");
        new ViewRootImplClosure4(root).run();
        assertTrue((boolean) ReflectionHelpers.getField(root, "mProfileRendering"));
        assertTrue((boolean) ReflectionHelpers.getField(root, "mMediaDisabled"));
        assertTrue(root.mAttachInfo.mDebugLayout);
        // A message with code 23 is queued after the first reload, in which debug.layout changed.
        // It is removed so the second reload, with the property unchanged, can be shown to queue
        // none.
        assertTrue(root.mHandler.hasMessages(23));
        root.mHandler.removeMessages(23);
        new ViewRootImplClosure4(root).run();
        assertFalse("debug.layout unchanged: nothing to redraw", root.mHandler.hasMessages(23));
    }

    @Test
    public void theRootsSurfaceHolderHandsOutTheRootsCurrentSurface() {
        // The holder answers getSurface with the root's own surface object. isCreating, lockCanvas
        // and getSurfaceFrame give false or null, and the other calls, even with null or zero
        // arguments, must simply complete without throwing.
        ViewRootImplClosure5 holder = new ViewRootImplClosure5(root);
        assertSame(ReflectionHelpers.getField(root, "mSurface"), holder.getSurface());
        assertFalse(holder.isCreating());
        assertNull(holder.lockCanvas());
        assertNull(holder.lockCanvas(new Rect()));
        assertNull(holder.getSurfaceFrame());
        holder.addCallback(null);
        holder.removeCallback(null);
        holder.setFixedSize(1, 1);
        holder.setSizeFromLayout();
        holder.setFormat(0);
        holder.setType(0);
        holder.setKeepScreenOn(true);
        holder.unlockCanvasAndPost(null);
    }

    @Test
    public void aFlingTickSendsThePendingKeyAndDecaysTheVelocity() {
        final List<KeyEvent> keys = new ArrayList<KeyEvent>();
        root.mAttachInfo.mHasWindowFocus = true; // key downs reach only a focused window
        child.setFocusable(true);
        child.requestFocus();
        child.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keys.add(event);
            }
        });
        // An inner handler of this root; its fling state is set by reflection to a pending
        // DPAD_DOWN key, velocity 1000 and flinging on.
        ViewRootImpl.SyntheticTouchNavigationHandler handler = root.new SyntheticTouchNavigationHandler();
        ReflectionHelpers.setField(handler, "mPendingKeyCode", KeyEvent.KEYCODE_DPAD_DOWN);
        ReflectionHelpers.setField(handler, "mFlingVelocity", 1000f);
        ReflectionHelpers.setField(handler, "mFlinging", true);
        ViewRootImplSyntheticTouchNavigationHandlerClosure tick = new ViewRootImplSyntheticTouchNavigationHandlerClosure(handler);
        tick.run();
        // Clears everything the handler posted, so the fling takes no further steps while the
        // looper idles.
        handler.removeCallbacksAndMessages(null);
        ShadowLooper.idleMainLooper();
        // One tick takes the velocity from 1000 to 800, a fifth less, and the fling carries on.
        assertEquals(800f, (float) ReflectionHelpers.getField(handler, "mFlingVelocity"), 0.01f);
        assertTrue((boolean) ReflectionHelpers.getField(handler, "mFlinging"));
        // Exactly one event reached the focused child's listener: a DPAD_DOWN key down.
        assertEquals(1, keys.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());

        // a velocity the fling cannot go on with ends it
        ReflectionHelpers.setField(handler, "mFlingVelocity", -1f);
        // A negative velocity, run through one more tick, must switch flinging off.
        tick.run();
        ShadowLooper.idleMainLooper();
        assertFalse((boolean) ReflectionHelpers.getField(handler, "mFlinging"));
    }
}
