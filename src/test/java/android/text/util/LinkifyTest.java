/*
 * Runs Linkify over web URLs and e-mail addresses and checks how overlapping matches are resolved.
 */
package android.text.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.URLSpan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LinkifyTest {

    /**
     * Returns the URL of each span, separated by spaces, in the order getSpans gives them; an
     * empty string means no link was added.
     */
    private static String linked(String s) {
        SpannableString text = new SpannableString(s);
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        StringBuilder links = new StringBuilder();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) links.append(span.getURL()).append(' ');
        return links.toString().trim();
    }

    @Test
    public void ofOverlappingLinksTheOneStartingFirstAndThenTheLongerIsKept() {
        // The web match starts first, so the e-mail address inside it is dropped and only one link
        // remains.
        assertEquals("http://www.example.com/a@b.com", linked("see www.example.com/a@b.com now"));
        // Both matches start at 0 and the e-mail match runs further, so the longer one wins.
        assertEquals("mailto:foo.com@bar.com", linked("foo.com@bar.com"));
    }
}
