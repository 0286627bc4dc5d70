/*
 * Checks the profiler's data model and stack sampling. HprofData must accept one start and one end
 * per thread id and reject repeats. BinaryHprofWriter output must read back through
 * BinaryHprofReader to the same thread history, and bytes without the expected header must raise
 * MalformedHprofException. Two samplers must cut stacks to the set depth: PortableThreadSampler
 * works on the real stack, and DalvikThreadSampler on frames supplied by the FakeVMStack shadow,
 * whose static frames array a test sets and must reset.
 */
package dalvik.system.profiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalvik.system.VMStack;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfilerTest.FakeVMStack.class)
public class ProfilerTest {
    /** The host's VMStack fills nothing; this one fills the given frames, as many as fit. */
    @DoNotInstrument
    @Implements(value = VMStack.class, isInAndroidSdk = false)
    public static class FakeVMStack {
        /**
         * The frames the shadow hands out. The array is static, so a test that sets it must put
         * back the empty array for later tests.
         */
        static StackTraceElement[] frames = new StackTraceElement[0];

        @Implementation
        public static int fillStackTraceElements(Thread t, StackTraceElement[] stackTraceElements) {
            // Copies only as many frames as fit: with 5 frames and a 3-slot array it copies 3 and
            // returns 3, and with no frames it returns 0.
            int n = Math.min(frames.length, stackTraceElements.length);
            System.arraycopy(frames, 0, stackTraceElements, 0, n);
            return n;
        }
    }

    private static HprofData startAndEnd() {
        // Starts with an empty stack-trace map; only thread events are added.
        HprofData data = new HprofData(new HashMap<HprofData.StackTrace, int[]>());
        // A start event and an end event for the same thread id, 7.
        data.addThreadEvent(HprofData.ThreadEvent.start(1, 7, "worker", "main", "system"));
        data.addThreadEvent(HprofData.ThreadEvent.end(7));
        return data;
    }

    /**
     * Passes only if adding the event throws IllegalArgumentException.
     */
    private static void assertRejected(HprofData data, HprofData.ThreadEvent event) {
        try {
            data.addThreadEvent(event);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hprofDataTellsAStartFromAnEnd() {
        HprofData data = startAndEnd();
        // A second end for 7, or a new start that reuses id 7, must be rejected, leaving the
        // history at the two events already added.
        assertRejected(data, HprofData.ThreadEvent.end(7));
        assertRejected(data, HprofData.ThreadEvent.start(2, 7, "worker", "main", "system"));
        assertEquals(2, data.getThreadHistory().size());
    }

    @Test
    public void binaryHprofWriterWritesStartAndEndThatReadBack() throws IOException {
        HprofData data = startAndEnd();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryHprofWriter.write(data, out);
        // The reader reads back exactly the bytes that were written.
        BinaryHprofReader reader = new BinaryHprofReader(new ByteArrayInputStream(out.toByteArray()));
        reader.read();
        // The two thread-history lists must be equal, so event order and fields survive the round
        // trip.
        assertEquals(data.getThreadHistory(), reader.getHprofData().getThreadHistory());
    }

    @Test
    public void portableThreadSamplerCutsTheStackToTheSetDepth() {
        PortableThreadSampler sampler = new PortableThreadSampler();
        // A large depth yields the full stack, used as the reference.
        sampler.setDepth(1000);
        StackTraceElement[] all = sampler.getStackTrace(Thread.currentThread());
        sampler.setDepth(2);
        StackTraceElement[] cut = sampler.getStackTrace(Thread.currentThread());
        assertEquals(2, cut.length);
        // The cut stack must equal the first two frames of the full one.
        assertEquals(Arrays.asList(all).subList(0, 2), Arrays.asList(cut));
    }

    @Test
    public void dalvikThreadSamplerCutsTheStackToTheSetDepth() {
        StackTraceElement[] frames = new StackTraceElement[5];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("C", "m" + i, "C.java", i);
        }
        DalvikThreadSampler sampler = new DalvikThreadSampler();
        // With depth 3 and 5 frames available, the result is frames m0 to m2.
        sampler.setDepth(3);
        FakeVMStack.frames = frames;
        assertArrayEquals(Arrays.copyOf(frames, 3), sampler.getStackTrace(Thread.currentThread()));
        // With depth 8 but only 5 frames, the result holds just the 5 filled frames and is not
        // padded to 8.
        sampler.setDepth(8);
        assertArrayEquals(frames, sampler.getStackTrace(Thread.currentThread()));
        FakeVMStack.frames = new StackTraceElement[0];
        // When no frame is filled, the sampler returns null rather than an empty array.
        assertNull(sampler.getStackTrace(Thread.currentThread()));
    }

    @Test
    public void malformedHprofExceptionCarriesMessageAndCause() throws IOException {
        try {
            // Bytes that do not start with an HPROF header make read() throw, with a message that
            // contains "HPROF".
            new BinaryHprofReader(new ByteArrayInputStream("no hprof\0".getBytes())).read();
            fail();
        } catch (MalformedHprofException expected) {
            assertTrue(expected.getMessage().contains("HPROF"));
        }
        Throwable cause = new IOException("eof");
        MalformedHprofException e = new MalformedHprofException("bad tag", cause);
        assertEquals("bad tag", e.getMessage());
        assertSame(cause, e.getCause());
        assertEquals("bad header", new MalformedHprofException("bad header").getMessage());
        assertSame(cause, new MalformedHprofException(cause).getCause());
    }

    @Test
    public void samplingProfilerClosureHoldsItsInstanceData() {
        // The test needs only that a new instance returns non-null instance data from
        // $$robo$getData.
        assertNotNull(new SamplingProfilerClosure().$$robo$getData());
    }
}
