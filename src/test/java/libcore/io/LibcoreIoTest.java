/*
 * Checks the SizeOf constants against Java's primitive sizes, reading through a big-endian
 * HeapBufferIterator, and a call to AsynchronousCloseMonitor.signalBlockedThreads.
 */
package libcore.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FileDescriptor;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LibcoreIoTest {
    @Test
    public void sizeOfGivesThePrimitiveSizes() {
        assertEquals(Character.BYTES, SizeOf.CHAR);
        assertEquals(Double.BYTES, SizeOf.DOUBLE);
        assertEquals(Float.BYTES, SizeOf.FLOAT);
        assertEquals(Integer.BYTES, SizeOf.INT);
        assertEquals(Long.BYTES, SizeOf.LONG);
        assertEquals(Short.BYTES, SizeOf.SHORT);
    }

    @Test
    public void aFrameworkBufferIteratorReadsThroughTheContract() {
        // Bytes 0,0,0,7 read big-endian give the int 7 and move the position to 4. skip(1) moves
        // it to 5, where readByte gives 9. seek(4) goes back, so readShort reads bytes 0 and 9 and
        // gives 9 again.
        BufferIterator it = HeapBufferIterator.iterator(new byte[] {0, 0, 0, 7, 0, 9, 5}, 0, 7, ByteOrder.BIG_ENDIAN);
        assertNotNull(it.$$robo$getData());
        assertEquals(7, it.readInt());
        it.skip(1);
        assertEquals(9, it.readByte());
        it.seek(4);
        assertEquals(9, it.readShort());
    }

    @Test
    public void signalBlockedThreadsReturnsForADescriptor() {
        // The call must return without throwing for the standard input descriptor.
        AsynchronousCloseMonitor.signalBlockedThreads(FileDescriptor.in);
        assertNotNull(new AsynchronousCloseMonitor().$$robo$getData());
    }
}
