/*
 * Checks how a ValueAnimator keeps, clones and reports its listeners, how an AnimatorSet holds its
 * child back until the start delay passes or the set is cancelled, and how ArgbEvaluator blends
 * colours. Each test records callbacks as strings in the events list and compares the whole list
 * at the end. JUnit builds a new test object for each test, so the list starts empty every time.
 */
package android.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    /**
     * Callback names in arrival order; the pause listener and the set's start listener both append
     * here.
     */
    private final List<String> events = new ArrayList<>();

    private Animator.AnimatorPauseListener pauseListener() {
        return new Animator.AnimatorPauseListener() {
            @Override public void onAnimationPause(Animator a) { events.add("pause"); }
            @Override public void onAnimationResume(Animator a) { events.add("resume"); }
        };
    }

    @Test
    public void aValueAnimatorKeepsItsListenersAndNotifiesPauseAndResumeOnce() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {};
        animator.addListener(listener);
        animator.addPauseListener(pauseListener());
        animator.pause();
        assertTrue(events.isEmpty());
        animator.start();
        // The second pause and the second resume do nothing, so exactly one "pause" and one
        // "resume" are recorded.
        animator.pause();
        animator.pause();
        assertTrue(animator.isPaused());
        animator.resume();
        animator.resume();
        assertEquals(List.of("pause", "resume"), events);
        // Pause listeners are kept in their own list, so only the adapter counts here; removing it
        // leaves no list at all, hence null rather than empty.
        assertEquals(1, animator.getListeners().size());
        animator.removeListener(listener);
        assertNull(animator.getListeners());
    }

    @Test
    public void aCloneCopiesTheListenerListsWithoutSharingThem() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new AnimatorListenerAdapter() {});
        animator.addPauseListener(pauseListener());
        ValueAnimator clone = animator.clone();
        assertNotSame(animator.getListeners(), clone.getListeners());
        assertEquals(animator.getListeners(), clone.getListeners());
        // Clearing the clone must leave the original with one listener and one pause listener.
        clone.removeAllListeners();
        assertEquals(1, animator.getListeners().size());
        assertEquals(1, animator.mPauseListeners.size());
    }

    /**
     * Registers the start recorder on the child before the set starts with a 100 ms delay, and
     * returns the running set so a caller can cancel it.
     */
    private AnimatorSet delayedSetOf(Animator child) {
        child.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator a) { events.add("start"); }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(child);
        set.setStartDelay(100);
        set.start();
        return set;
    }

    @Test
    public void aSetStartsItsChildrenAfterTheStartDelay() {
        delayedSetOf(ValueAnimator.ofFloat(0f, 1f));
        assertTrue(events.isEmpty());
        // 200 ms of main-looper time passes the 100 ms delay, so the child starts once.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of("start"), events);
    }

    @Test
    public void aSetCancelledInItsStartDelayNeverStartsItsChildren() {
        delayedSetOf(ValueAnimator.ofFloat(0f, 1f)).cancel();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(events.isEmpty());
    }

    @Test
    public void argbEvaluatorBlendsEachChannel() {
        // Each channel moves halfway: 0x00 to 0xFF gives 127.5, which is expected as 0x7F, so the
        // half is dropped; in the second case alpha gives 0x7F, 0x80 gives 0x40, 0x40 gives 0x20
        // and 0x20 gives 0x10.
        assertEquals(0xFF7F7F7F, new ArgbEvaluator().evaluate(0.5f, 0xFF000000, 0xFFFFFFFF));
        assertEquals(0x7F402010, new ArgbEvaluator().evaluate(0.5f, 0x00000000, 0xFF804020));
    }
}
