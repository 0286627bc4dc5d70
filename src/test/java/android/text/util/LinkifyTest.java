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

    @Test
    public void ofOverlappingLinksTheOneStartingFirstIsKept() {
        SpannableString text = new SpannableString("mail foo@example.com now");
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertEquals("mailto:foo@example.com", spans[0].getURL());
    }
}
