package libcore.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LibcoreIoTest {
    /** A reader over a byte buffer, to hold BufferIterator's contract. */
    @DoNotInstrument
    static class ByteBufferIterator extends BufferIterator {
        final ByteBuffer buffer;
        ByteBufferIterator(byte[] bytes) { buffer = ByteBuffer.wrap(bytes); }
        @Override public void seek(int offset) { buffer.position(offset); }
        @Override public void skip(int byteCount) { buffer.position(buffer.position() + byteCount); }
        @Override public void readByteArray(byte[] dst, int dstOffset, int byteCount) { buffer.get(dst, dstOffset, byteCount); }
        @Override public byte readByte() { return buffer.get(); }
        @Override public int readInt() { return buffer.getInt(); }
        @Override public void readIntArray(int[] dst, int dstOffset, int intCount) { buffer.asIntBuffer().get(dst, dstOffset, intCount); }
        @Override public short readShort() { return buffer.getShort(); }
    }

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
    public void aBufferIteratorReadsThroughItsContract() {
        BufferIterator it = new ByteBufferIterator(new byte[] {0, 0, 0, 7, 0, 9, 5});
        assertNotNull(it.$$robo$getData());
        assertEquals(7, it.readInt());
        it.skip(1);
        assertEquals(9, it.readByte());
        it.seek(4);
        assertEquals(9, it.readShort());
    }

    @Test
    public void signalBlockedThreadsReturnsForADescriptor() {
        AsynchronousCloseMonitor.signalBlockedThreads(FileDescriptor.in);
        assertNotNull(new AsynchronousCloseMonitor().$$robo$getData());
    }
}
