/*
 * Tests PlatLogoActivity's screen and its responses to clicks. setUp builds the activity through
 * setup and takes children 0 to 3 of mContent as background, letter, logo and caption. The tests
 * then click or long-click and check text, visibility, rotation, alpha, mCount and the content
 * background.
 */
package com.android.internal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class PlatLogoActivityTest {
    private PlatLogoActivity activity;
    private View bg;
    private TextView letter;
    private ImageView logo;
    private TextView caption;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PlatLogoActivity.class).setup().get();
        // The casts fix the child order. If the layout puts a different view type at an index,
        // setUp fails with a ClassCastException before any test runs.
        bg = activity.mContent.getChildAt(0);
        letter = (TextView) activity.mContent.getChildAt(1);
        logo = (ImageView) activity.mContent.getChildAt(2);
        caption = (TextView) activity.mContent.getChildAt(3);
    }

    @Test
    public void onCreateBuildsTheScreenWithTheLogoAndCaptionHidden() {
        // The letter is the first character of Build.ID, and the caption is "Android " followed by
        // the release string.
        assertEquals(Build.ID.substring(0, 1), letter.getText().toString());
        assertEquals("Android " + Build.VERSION.RELEASE, caption.getText().toString());
        assertNotNull(logo.getDrawable());
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, caption.getVisibility());
        assertEquals(0f, bg.getAlpha(), 0f);
    }

    @Test
    public void aClickSpinsTheLetter() {
        activity.mContent.performClick();
        // Advancing the main looper by one second lets the spin animation move, so the rotation
        // has left 0 while the logo stays hidden.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNotEquals(0f, letter.getRotation(), 0f);
        assertEquals(View.INVISIBLE, logo.getVisibility());
    }

    @Test
    public void theSixthClickRevealsWhatWasHidden() {
        // Five clicks leave the caption hidden. The sixth makes the logo and caption VISIBLE and
        // brings the background alpha from 0 to 1.
        for (int i = 0; i < 5; i++) activity.mContent.performClick();
        assertEquals(View.INVISIBLE, caption.getVisibility());
        activity.mContent.performClick();
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals(1f, bg.getAlpha(), 0f);
    }

    @Test
    public void aLongClickOnTheLogoCountsAndTurnsTheContentRed() {
        // After one long click on the content and one on the logo, mCount is 1. The logo reports
        // the long click as handled, and the content background becomes a ColorDrawable of
        // BGCOLOR.
        activity.mContent.performLongClick();
        assertTrue(logo.performLongClick());
        assertEquals(1, activity.mCount);
        assertEquals(PlatLogoActivity.BGCOLOR, ((ColorDrawable) activity.mContent.getBackground()).getColor());
    }
}
