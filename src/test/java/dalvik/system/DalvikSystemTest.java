/*
 * Checks the global SocketTagger reached through set and get. A tagger installed with set is
 * returned by get, and when asked to tag and untag a connected socket it receives that socket's
 * file descriptor both times. The default tagger leaves the socket alone, a closed socket is
 * skipped, and set(null) is refused. setUp saves the current tagger and opens a loopback
 * connection; tearDown puts that tagger back and closes both sockets so later tests see the
 * original tagger. StaleDexCacheError messages are checked as well.
 */
package dalvik.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DalvikSystemTest.RealSocketTagger.class)
public class DalvikSystemTest {
    /** The host's own shadow makes tag(Socket) and untag(Socket) no-ops; this one lets them run. */
    @DoNotInstrument
    @Implements(value = SocketTagger.class, isInAndroidSdk = false)
    public static class RealSocketTagger {
    }

    /**
     * Records each descriptor-level call in order, together with the descriptor it received, so
     * the tests can see what tag(Socket) and untag(Socket) passed down.
     */
    @DoNotInstrument
    static class RecordingTagger extends SocketTagger {
        final List<String> calls = new ArrayList<>();
        final List<FileDescriptor> descriptors = new ArrayList<>();
        @Override public void tag(FileDescriptor fd) { calls.add("tag"); descriptors.add(fd); }
        @Override public void untag(FileDescriptor fd) { calls.add("untag"); descriptors.add(fd); }
    }

    /**
     * The tagger in place before each test, which tearDown restores.
     */
    private SocketTagger previous;
    private ServerSocket server;
    private Socket socket;

    @Before
    public void setUp() throws Exception {
        previous = SocketTagger.get();
        // Port 0 picks any free port, with a backlog of 1 and bound to loopback. The client
        // connects without the server ever accepting, because the pending connection waits in the
        // backlog.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        SocketTagger.set(previous);
        socket.close();
        server.close();
    }

    @Test
    public void aSetTaggerReceivesTheConnectedSocketsDescriptorOnTagAndUntag() throws Exception {
        RecordingTagger tagger = new RecordingTagger();
        SocketTagger.set(tagger);
        assertSame(tagger, SocketTagger.get());
        SocketTagger.get().tag(socket);
        SocketTagger.get().untag(socket);
        // tag and then untag must each be reached exactly once, in that order.
        assertEquals(List.of("tag", "untag"), tagger.calls);
        assertTrue(tagger.descriptors.get(0).valid());
        // Both calls must have received the same descriptor object.
        assertSame(tagger.descriptors.get(0), tagger.descriptors.get(1));
    }

    @Test
    public void theDefaultTaggerDoesNothing() throws Exception {
        // The default tagger is the SocketTaggerClosure instance, and its tag and untag must leave
        // the socket connected and open.
        assertTrue(previous instanceof SocketTaggerClosure);
        previous.tag(socket);
        previous.untag(socket);
        assertTrue(socket.isConnected() && !socket.isClosed());
    }

    @Test
    public void aClosedSocketIsSkippedAndANullTaggerRejected() throws Exception {
        RecordingTagger tagger = new RecordingTagger();
        socket.close();
        // Once the socket is closed, neither call reaches the descriptor methods.
        tagger.tag(socket);
        tagger.untag(socket);
        assertTrue(tagger.calls.isEmpty());
        try {
            SocketTagger.set(null);
            fail();
        } catch (NullPointerException expected) {
        }
        // The failed set(null) must leave the earlier tagger in place.
        assertSame(previous, SocketTagger.get());
    }

    @Test
    public void staleDexCacheErrorCarriesItsMessage() {
        assertEquals("stale", new StaleDexCacheError("stale").getMessage());
        // The no-argument constructor leaves the message null.
        assertEquals(null, new StaleDexCacheError().getMessage());
    }
}
