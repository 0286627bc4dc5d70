/*
 * Checks several small helpers: FastMath rounding, LocalLog's bounded line buffer and its dump,
 * null-tolerant Objects.equal and hashCode, two CharSequence views over ASCII bytes, and a
 * print-writer closure whose write, flush and close all throw. Each test builds its own objects,
 * so the tests share no state.
 */
package com.android.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void fastMathRoundsHalvesUp() {
        assertEquals(3, FastMath.round(2.5f));
        // Halves round toward positive infinity, as floor(x + 0.5) does: 2.5 gives 3, but -2.5
        // gives -2 (-2.5 + 0.5 = -2). Also, -2.6 gives -3 and 1.4 gives 1.
        assertEquals(-2, FastMath.round(-2.5f));
        assertEquals(-3, FastMath.round(-2.6f));
        assertEquals(1, FastMath.round(1.4f));
    }

    @Test
    public void localLogKeepsOnlyItsLastLines() {
        LocalLog log = new LocalLog("tag");
        // Writes 21 lines, line0 through line20.
        for (int i = 0; i <= 20; i++) log.w("line" + i);
        StringWriter out = new StringWriter();
        assertTrue(log.dump(new PrintWriter(out), "Log:", "  "));
        // The output is the header plus 20 lines, line1 to line20, each with the two-space prefix.
        // The oldest line, line0, was dropped, so the log kept only the last 20 of the 21 lines.
        String[] lines = out.toString().split("\n");
        assertEquals(21, lines.length);
        assertEquals("Log:", lines[0]);
        assertEquals("  line1", lines[1]);
        assertEquals("  line20", lines[20]);
    }

    @Test
    public void localLogDumpIsFalseWhenEmpty() {
        StringWriter out = new StringWriter();
        // With nothing logged, dump returns false and writes nothing, not even the header.
        assertFalse(new LocalLog("tag").dump(new PrintWriter(out), "Log:", "  "));
        assertEquals("", out.toString());
    }

    @Test
    public void objectsAreNullSafe() {
        assertTrue(Objects.equal(null, null));
        assertFalse(Objects.equal(null, "a"));
        assertFalse(Objects.equal("a", null));
        assertTrue(Objects.equal("a", new String("a")));
        // Objects.hashCode over its arguments must match Arrays.hashCode of the same values, with
        // the null included.
        assertEquals(Arrays.hashCode(new Object[] {"a", null, 3}), Objects.hashCode("a", null, 3));
    }

    @Test
    public void asciiBytesAsAWholeSequence() {
        // Wraps the whole byte array, so each byte is read as one char of "hello".
        CharSequence s = new CharSequencesClosure("hello".getBytes(StandardCharsets.US_ASCII));
        assertEquals(5, s.length());
        assertEquals('e', s.charAt(1));
        assertEquals("hello", s.toString());
        assertEquals("ell", s.subSequence(1, 4).toString());
    }

    @Test
    public void asciiBytesAsARange() {
        // Views bytes 1 up to 4, with the end excluded, giving "ell". charAt and subSequence count
        // from the start of the range, not from the start of the array.
        CharSequence s = new CharSequencesClosure2("hello".getBytes(StandardCharsets.US_ASCII), 1, 4);
        assertEquals(3, s.length());
        assertEquals('e', s.charAt(0));
        assertEquals("ell", s.toString());
        // subSequence(1, 3) inside "ell" is "ll".
        assertEquals("ll", s.subSequence(1, 3).toString());
    }

    @Test
    public void asciiRangeRefusesBoundsOutsideIt() {
        CharSequence s = new CharSequencesClosure2("hello".getBytes(StandardCharsets.US_ASCII), 1, 4);
        try {
            // An end of 4 passes the range length of 3, so the call throws, even though index 4
            // lies inside the backing array.
            s.subSequence(1, 4);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void fastPrintWriterDummyWriterRefusesEveryUse() throws Exception {
        // Each of write, flush and close is checked in its own try, so each call has to throw
        // UnsupportedOperationException by itself.
        FastPrintWriterClosure writer = new FastPrintWriterClosure();
        try {
            writer.write(new char[1], 0, 1);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            writer.flush();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            writer.close();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
