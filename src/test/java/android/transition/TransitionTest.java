/*
 * Exercises the transition framework on a live activity whose FrameLayout root holds one 10-by-10
 * child that starts invisible. setUp lays the tree out and then pauses the choreographer, so
 * animations move only as advance steps the clock by 10 ms. recorded gives a transition a 100 ms
 * duration and logs its start and end to a shared list that the tests compare in order. Some tests
 * drive whole transitions through beginDelayedTransition and a manual pre-draw. Others build the
 * Fade, ChangeBounds and ChangeText listener objects directly and call their callbacks one at a
 * time.
 */
package android.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class TransitionTest {
    private Activity activity;
    private FrameLayout root;
    private View child;
    /**
     * Start and end events in the order they fire. JUnit creates a new instance for each test, so
     * every test begins with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        child = new View(activity);
        child.setVisibility(View.INVISIBLE);
        root.addView(child, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(root);
        // Runs pending main-looper work so the content view is in place before the clock is
        // frozen.
        ShadowLooper.idleMainLooper();
        // Frames then run only as the tests move the clock, so an animator is seen mid-way.
        ShadowChoreographer.setPaused(true);
    }

    private Transition recorded(Transition transition, final String name) {
        // With 100 ms per transition, a single advance(1000) outlasts any one transition and also
        // the two-child sequential set.
        return transition.setDuration(100).addListener(new Transition.TransitionListenerAdapter() {
            @Override public void onTransitionStart(Transition t) { events.add(name + " start"); }
            @Override public void onTransitionEnd(Transition t) { events.add(name + " end"); }
        });
    }

    /** Begins a delayed transition, makes the hidden child appear and runs the pre-draw. */
    private void runOnPreDraw(Transition transition) {
        TransitionManager.beginDelayedTransition(root, transition);
        child.setVisibility(View.VISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();
    }

    /** Moves the clock a frame at a time: one long step would give an animator a single frame. */
    private static void advance(long millis) {
        // Steps are whole 10 ms idles, so a partial final step still runs in full: advance(50) is
        // 5 steps, and advance(15) would move 20 ms.
        for (long t = 0; t < millis; t += 10) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the manager's map from each scene root to the transitions running on it.
     */
    private static ArrayMap<ViewGroup, ArrayList<Transition>> running() {
        return ReflectionHelpers.callStaticMethod(TransitionManager.class, "getRunningTransitions");
    }

    @Test
    public void beginDelayedTransitionRunsOnThePreDrawAndForgetsItWhenItEnds() {
        Transition fade = recorded(new Fade(), "fade");
        TransitionManager.beginDelayedTransition(root, fade);
        // Nothing starts at begin; the transition waits for the next pre-draw.
        assertTrue(events.isEmpty());
        child.setVisibility(View.VISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();
        // After the pre-draw the root is no longer pending, and exactly one transition is running
        // on it.
        assertFalse(ReflectionHelpers.<Collection<ViewGroup>>getStaticField(TransitionManager.class, "sPendingTransitions").contains(root));
        assertEquals(1, running().get(root).size());
        advance(1000);
        assertEquals(List.of("fade start", "fade end"), events);
        // The root keeps its entry in the map, but the list empties once the fade ends.
        assertTrue(running().get(root).isEmpty());
    }

    @Test
    public void aTransitionTracksItsAnimatorWhileItRunsAndEndsWithIt() {
        Transition fade = recorded(new Fade(), "fade");
        runOnPreDraw(fade);
        // At 50 ms into the 100 ms fade, one animator is live and only the start event has fired.
        advance(50);
        Collection<Animator> current = ReflectionHelpers.getField(fade, "mCurrentAnimators");
        assertEquals(1, current.size());
        assertEquals(List.of("fade start"), events);
        advance(1000);
        // The same collection instance is emptied when the animator ends.
        assertTrue(current.isEmpty());
        assertEquals(List.of("fade start", "fade end"), events);
    }

    @Test
    public void aSequentialSetPlaysItsNextChildWhenOneEnds() {
        TransitionSet set = new TransitionSet().setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
        set.addTransition(recorded(new Fade(), "first")).addTransition(recorded(new Fade(), "second"));
        runOnPreDraw(set);
        // Halfway through the first 100 ms child, the second child has not started.
        advance(50);
        assertEquals(List.of("first start"), events);
        advance(1000);
        // The order of events shows that the second child starts only after the first has ended.
        assertEquals(List.of("first start", "first end", "second start", "second end"), events);
    }

    @Test
    public void autoTransitionFadesOutBeforeItFadesIn() {
        View leaving = new View(activity);
        root.addView(leaving, new FrameLayout.LayoutParams(10, 10));
        TransitionManager.beginDelayedTransition(root, new AutoTransition());
        // The visibility changes come after begin so that the pre-draw captures them as the end
        // state.
        leaving.setVisibility(View.INVISIBLE);
        child.setVisibility(View.VISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();
        // At 250 ms the leaving view is partly faded, while the incoming one is still at alpha 0.
        advance(250);
        assertTrue(leaving.getTransitionAlpha() < 1f);
        assertEquals(0f, child.getTransitionAlpha(), 0f);
        advance(1000);
        // Once finished, the leaving view stays INVISIBLE and the incoming one is fully opaque.
        assertEquals(View.INVISIBLE, leaving.getVisibility());
        assertEquals(1f, child.getTransitionAlpha(), 0f);
    }

    @Test
    public void aFadePausedByANewTransitionShowsItsViewThenResumesItsAlpha() {
        // This fade skips recorded and keeps its own duration; at 150 ms the test expects it
        // part-way, with alpha strictly between 0 and 1.
        runOnPreDraw(new Fade(Fade.IN));
        advance(150);
        float alpha = child.getTransitionAlpha();
        assertTrue(alpha > 0f && alpha < 1f);
        // Beginning a new transition on the same root pauses the running fade, and the paused fade
        // shows the view at full alpha.
        TransitionManager.beginDelayedTransition(root, new Fade());
        assertEquals(1f, child.getTransitionAlpha(), 0f);
        // The new pre-draw resumes the paused fade, which puts back the alpha it had when paused.
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(alpha, child.getTransitionAlpha(), 0f);
        // Left to run, the fade-in finishes at full opacity.
        advance(1000);
        assertEquals(1f, child.getTransitionAlpha(), 0f);
    }

    @Test
    public void aCancelledFadeInLeavesItsViewOpaque() {
        // Built directly on a Fade and the child. Cancel and end each start from alpha 0.5: cancel
        // must restore 1, while end leaves 0.5 as it was.
        Transition.TransitionListener listener = new Fade$1(new Fade(), child);
        child.setTransitionAlpha(0.5f);
        listener.onTransitionCancel(null);
        assertEquals(1f, child.getTransitionAlpha(), 0f);
        child.setTransitionAlpha(0.5f);
        listener.onTransitionEnd(null);
        assertEquals(0.5f, child.getTransitionAlpha(), 0f);
    }

    @Test
    public void aFadeOutRestoresAlphaAndVisibilityAndTakesItsOverlayViewAway() {
        View overlaid = new View(activity);
        root.getOverlay().add(overlaid);
        child.setTransitionAlpha(0.5f);
        // Built with GONE as the final visibility and with a view that sits in the root's overlay.
        FadeClosure2 listener = new FadeClosure2(new Fade(), child, child, View.GONE, overlaid, root);
        // Pause takes the overlay view out, and resume puts it back.
        listener.onAnimationPause(null);
        assertNull(overlaid.getParent());
        listener.onAnimationResume(null);
        assertNotNull(overlaid.getParent());
        // End restores alpha 1, applies GONE and removes the overlay view again.
        listener.onAnimationEnd(null);
        assertEquals(1f, child.getTransitionAlpha(), 0f);
        assertEquals(View.GONE, child.getVisibility());
        assertNull(overlaid.getParent());
    }

    /**
     * Records the last value passed to suppressLayout instead of acting on it. A null value means
     * no call has been made since the field was last cleared.
     */
    @DoNotInstrument
    public static class LayoutRecorder extends FrameLayout {
        Boolean suppressed;

        public LayoutRecorder(Context context) {
            super(context);
        }

        @Override
        public void suppressLayout(boolean suppress) {
            suppressed = suppress;
        }
    }

    @Test
    public void changeBoundsListenersSuppressTheParentsLayoutOnlyWhileRunning() {
        // The same sequence of callbacks runs for both listener variants, i = 0 and i = 1.
        for (int i = 0; i < 2; i++) {
            LayoutRecorder parent = new LayoutRecorder(activity);
            Transition.TransitionListener listener = i == 0
                    ? new ChangeBoundsClosure(new ChangeBounds(), parent) : new ChangeBoundsClosure2(new ChangeBounds(), parent);
            // Pause lifts the suppression, and resume sets it again.
            listener.onTransitionPause(null);
            assertFalse(parent.suppressed);
            listener.onTransitionResume(null);
            assertTrue(parent.suppressed);
            // End and cancel both lift the suppression.
            listener.onTransitionEnd(null);
            assertFalse(parent.suppressed);
            listener.onTransitionResume(null);
            listener.onTransitionCancel(null);
            assertFalse(parent.suppressed);
            // Cleared to null so the next step can show that a second end after a cancel makes no
            // call at all.
            parent.suppressed = null;
            listener.onTransitionEnd(null);
            assertNull(parent.suppressed);
        }
    }

    @Test
    public void changeBoundsEndListenersClearTheClipAndTakeTheOverlayDrawableAway() {
        // A 1-by-1 clip gives the end listener something to clear.
        child.setClipBounds(new Rect(0, 0, 1, 1));
        new ChangeBoundsClosure3(new ChangeBounds(), child).onAnimationEnd(null);
        assertNull(child.getClipBounds());
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        root.getOverlay().add(drawable);
        // Adding the drawable to the overlay sets its callback, and removing it clears the
        // callback again; that is what the later null check relies on.
        assertNotNull(drawable.getCallback());
        new ChangeBoundsClosure4(new ChangeBounds(), root, drawable, child).onAnimationEnd(null);
        // The end listener also makes the child visible, although setUp left it INVISIBLE.
        assertEquals(View.VISIBLE, child.getVisibility());
        assertNull(drawable.getCallback());
    }

    @Test
    public void changeTextListenersSwapTextSelectionAndColour() {
        ChangeText changeText = new ChangeText();
        EditText edit = new EditText(activity);
        edit.setText("start");
        // The start value given is the view's current text, so the end listener swaps in the new
        // text and selects 1 to 3.
        new ChangeTextClosure(changeText, edit.getText(), edit, "the end", 1, 3).onAnimationEnd(null);
        assertEquals("the end", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());
        // Both ends are 0x80, so the animated value is 0x80 at time 0. The update listeners put it
        // on top of the colour's RGB, turning 0xFF336699 into 0x80336699.
        ValueAnimator alpha = ValueAnimator.ofInt(0x80, 0x80);
        alpha.setCurrentPlayTime(0);
        new ChangeTextClosure2(changeText, edit, 0xFF336699).onAnimationUpdate(alpha);
        assertEquals(0x80336699, edit.getCurrentTextColor());
        new ChangeTextClosure4(changeText, edit, 0xFF996633).onAnimationUpdate(alpha);
        assertEquals(0x80996633, edit.getCurrentTextColor());
        // Cancel puts back the given colour whole, alpha included.
        new ChangeTextClosure5(changeText, edit, Color.RED).onAnimationCancel(null);
        assertEquals(Color.RED, edit.getCurrentTextColor());
        // Like the first end listener, this one swaps in the text and selection, and it also
        // applies its colour.
        new ChangeTextClosure3(changeText, edit.getText(), edit, "last", 0, 4, Color.BLUE).onAnimationEnd(null);
        assertEquals("last", edit.getText().toString());
        assertEquals(0, edit.getSelectionStart());
        assertEquals(4, edit.getSelectionEnd());
        assertEquals(Color.BLUE, edit.getCurrentTextColor());
    }

    @Test
    public void changeTextLeavesTextChangedMeanwhileButStillSetsTheEndColour() {
        TextView view = new TextView(activity);
        view.setText("other");
        // The view's text no longer equals the start value given, so neither end listener replaces
        // it. The second one still sets BLUE.
        new ChangeTextClosure(new ChangeText(), "start", view, "end", 0, 0).onAnimationEnd(null);
        assertEquals("other", view.getText().toString());
        new ChangeTextClosure3(new ChangeText(), "start", view, "end", 0, 0, Color.BLUE).onAnimationEnd(null);
        assertEquals("other", view.getText().toString());
        assertEquals(Color.BLUE, view.getCurrentTextColor());
    }

    @Test
    public void aPausedTextChangeShowsTheEndTextAndColourAsItsBehaviourSays() {
        // Each pass uses a listener holding end text "end" with selection 1 to 2 and RED, and
        // start text "start" with selection 0 to 5, while the view begins GREEN.
        int[] behaviours = {ChangeText.CHANGE_BEHAVIOR_KEEP, ChangeText.CHANGE_BEHAVIOR_IN, ChangeText.CHANGE_BEHAVIOR_OUT_IN};
        for (int behaviour : behaviours) {
            ChangeText changeText = new ChangeText().setChangeBehavior(behaviour);
            EditText edit = new EditText(activity);
            edit.setText("start");
            edit.setTextColor(Color.GREEN);
            ChangeTextClosure6 listener = new ChangeTextClosure6(changeText, edit, "end", 1, 2, Color.RED, "start", 0, 5);
            // On pause, IN keeps the start text, while KEEP and OUT_IN show "end"; KEEP stays
            // GREEN and the other two show RED.
            listener.onTransitionPause(null);
            assertEquals(behaviour == ChangeText.CHANGE_BEHAVIOR_IN ? "start" : "end", edit.getText().toString());
            assertEquals(behaviour == ChangeText.CHANGE_BEHAVIOR_KEEP ? Color.GREEN : Color.RED, edit.getCurrentTextColor());
            // Resume puts back the start text and GREEN. The selection end returns to 5, except
            // under IN, where it is 0.
            listener.onTransitionResume(null);
            assertEquals("start", edit.getText().toString());
            assertEquals(behaviour == ChangeText.CHANGE_BEHAVIOR_IN ? 0 : 5, edit.getSelectionEnd());
            assertEquals(Color.GREEN, edit.getCurrentTextColor());
        }
    }
}
