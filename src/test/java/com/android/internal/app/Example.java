/*
 * Runs PlatLogoActivity under Robolectric and prints its state to standard output, with no
 * assertions. It prints once after setup and once after six clicks on mContent. Each print shows
 * the letter and caption texts and whether each of the four children of mContent is shown.
 */
package com.android.internal.app;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

/** The start: PlatLogoActivity in the host, its screen printed before and after six clicks. */
@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        PlatLogoActivity activity = Robolectric.buildActivity(PlatLogoActivity.class).setup().get();
        print("started", activity);
        // Six clicks is the count that PlatLogoActivityTest shows reveals the logo and caption.
        for (int i = 0; i < 6; i++) activity.mContent.performClick();
        print("after six clicks", activity);
    }

    private static void print(String when, PlatLogoActivity activity) {
        System.out.println("PlatLogoActivity, " + when + ":");
        System.out.println("  letter:  " + ((TextView) activity.mContent.getChildAt(1)).getText());
        System.out.println("  caption: " + ((TextView) activity.mContent.getChildAt(3)).getText());
        // The names follow the child order of mContent, index 0 to 3, the same order
        // PlatLogoActivityTest uses in setUp.
        String[] names = { "background", "letter", "logo", "caption" };
        for (int i = 0; i < names.length; i++) {
            View v = activity.mContent.getChildAt(i);
            // A view counts as shown only if it is VISIBLE and its alpha is above zero. The
            // background can be VISIBLE yet start fully transparent at alpha 0.
            boolean shown = v.getVisibility() == View.VISIBLE && v.getAlpha() > 0f;
            System.out.println("  " + names[i] + ": " + (shown ? "visible" : "hidden"));
        }
    }
}
