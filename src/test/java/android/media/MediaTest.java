/*
 * Exercises assorted android.media classes in one sandbox. Covered are an AudioService built on
 * the test application, with its Bluetooth profile and media-server callbacks, Rating factories
 * and parcelling, and subtitle delivery in MediaPlayer and SubtitleTrack. Also covered are a
 * MediaFocusControl stack-entry closure, a WebVttRenderingWidget caption listener, and an Image
 * whose planes follow its contract. setUp pauses the looper behind the service's handler, so
 * messages the service posts stay queued where hasMessages can find them. The nested recorders
 * replace platform work with fields and lists that the tests read back, and the cue and subtitle
 * helpers build inputs with chosen times.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;
import android.view.accessibility.CaptioningManager;
import android.view.accessibility.CaptioningManager.CaptionStyle;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.NoPersistedSettings.class)
public class MediaTest {
    /** The sandbox has no settings provider for the service's persisted settings. */
    @DoNotInstrument
    @Implements(value = AudioService.class, isInAndroidSdk = false)
    public static class NoPersistedSettings {
        /**
         * A no-op in place of the service's settings read, so the constructor can finish in the
         * sandbox.
         */
        @Implementation
        protected void readPersistedSettings() {}
    }

    /**
     * Rebuilt for each test; setUp also prepares its handler and a remote Bluetooth device.
     */
    private AudioService service;
    private Handler audioHandler;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        service = new AudioService(RuntimeEnvironment.getApplication());
        // The handler is private, so it is read by reflection; the tests look for message codes on
        // it.
        audioHandler = ReflectionHelpers.getField(service, "mAudioHandler");
        // Paused, the service's handler thread leaves what is posted to it in its queue.
        ((ShadowLooper) Shadow.extract(audioHandler.getLooper())).pause();
        // A remote device with a fixed address, used by both the headset test and the A2DP test.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
    }

    @Test
    public void ratingFactoriesKeepTheirRangesAndRefuseTheRest() {
        // 4 stars on a 4-star scale is accepted; a star rating has no percent value, so that reads
        // -1.
        Rating stars = Rating.newStarRating(Rating.RATING_4_STARS, 4f);
        assertEquals(4f, stars.getStarRating(), 0);
        assertEquals(-1f, stars.getPercentRating(), 0);
        // A value out of range or a style mismatch gives null: 4.5 exceeds 4 stars, a heart style
        // takes no star value, and 100.5 percent is refused while 50 is accepted.
        assertNull(Rating.newStarRating(Rating.RATING_4_STARS, 4.5f));
        assertNull(Rating.newStarRating(Rating.RATING_HEART, 1f));
        assertNull(Rating.newPercentageRating(100.5f));
        assertEquals(50f, Rating.newPercentageRating(50f).getPercentRating(), 0);
        assertTrue(Rating.newHeartRating(true).hasHeart());
        Rating down = Rating.newThumbRating(false);
        assertTrue(down.isRated());
        assertFalse(down.isThumbUp());
        // An unrated rating keeps its style but reads -1 for its value; style 0 is refused
        // entirely.
        Rating unrated = Rating.newUnratedRating(Rating.RATING_3_STARS);
        assertFalse(unrated.isRated());
        assertEquals(-1f, unrated.getStarRating(), 0);
        assertNull(Rating.newUnratedRating(0));
    }

    @Test
    public void ratingRoundTripsThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
        // A 3.5 rating on the 5-star scale checks that both the half star and the style survive
        // the parcel.
        Rating.newStarRating(Rating.RATING_5_STARS, 3.5f).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Rating back = Rating.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Rating.RATING_5_STARS, back.getRatingStyle());
        assertEquals(3.5f, back.getStarRating(), 0);
        assertEquals(2, Rating.CREATOR.newArray(2).length);
    }

    @Test
    public void mediaServerErrorPostsTheServerDiedMessage() {
        // The callback holds the service and posts to the service's handler; the paused looper
        // keeps the message for inspection.
        AudioService$1 callback = new AudioService$1(service);
        // Code 1 posts nothing; only code 100 posts message 4.
        callback.onError(1);
        assertFalse(audioHandler.hasMessages(4));
        callback.onError(100);
        assertTrue(audioHandler.hasMessages(4));
    }

    @Test
    public void headsetProxyTracksTheDeviceAndStartsScoWhenAsked() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        // Set beforehand so the connect callback finds SCO state 1; after the connect the state
        // reads 3.
        ReflectionHelpers.setField(service, "mScoAudioState", 1);
        AudioService$2 listener = new AudioService$2(service);

        // On connect the service stores the proxy and takes the connected device that the shadow
        // reports.
        listener.onServiceConnected(BluetoothProfile.HEADSET, headset);
        assertSame(headset, ReflectionHelpers.getField(service, "mBluetoothHeadset"));
        assertSame(device, ReflectionHelpers.getField(service, "mBluetoothHeadsetDevice"));
        assertEquals(3, (int) ReflectionHelpers.<Integer>getField(service, "mScoAudioState"));
        // The fake headset can't start SCO, so the failure message is queued.
        assertTrue(audioHandler.hasMessages(9));

        listener.onServiceDisconnected(BluetoothProfile.HEADSET);
        assertNull(ReflectionHelpers.getField(service, "mBluetoothHeadset"));
    }

    @Test
    public void a2dpProxyQueuesTheConnectedDeviceAndIsDroppedOnDisconnect() {
        // The shadow reports the device as connected, and with that the connect callback queues
        // message 101.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        AudioService$2 listener = new AudioService$2(service);

        listener.onServiceConnected(BluetoothProfile.A2DP, a2dp);
        assertSame(a2dp, ReflectionHelpers.getField(service, "mA2dp"));
        assertTrue(audioHandler.hasMessages(101));

        // The live map gets an entry keyed 128 with the device's address, so the disconnect
        // callback has something to remove.
        java.util.Map<Integer, String> connected = ReflectionHelpers.getField(service, "mConnectedDevices");
        connected.put(128, device.getAddress());
        listener.onServiceDisconnected(BluetoothProfile.A2DP);
        assertNull(ReflectionHelpers.getField(service, "mA2dp"));
        assertFalse(connected.containsKey(128));
    }

    @Test
    public void anImageAndItsPlanesKeepTheFrameContract() throws Exception {
        Frame frame = new Frame();
        // try-with-resources calls close on exit, which sets the flag; the width 4 and the 3-byte
        // plane buffer come from the subclasses below.
        try (Frame open = frame) {
            assertEquals(4, open.getWidth());
            assertEquals(3, open.getPlanes()[0].getBuffer().capacity());
        }
        assertTrue(frame.closed);
    }

    @Test
    public void stackEntryClosureUnregistersTheEntrysMediaButtonIntent() {
        PendingIntent intent = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("button"), 0);
        RecordingFocusControl control = new RecordingFocusControl(service);
        // The entry is built on the recording control, so the closure's unregister call lands in
        // its override.
        MediaFocusControl.RemoteControlStackEntry entry = new MediaFocusControl.RemoteControlStackEntry(
                control, intent, new ComponentName("pkg", "Receiver"), null);
        new MediaFocusControlRemoteControlStackEntryClosure(entry).run();
        assertSame(intent, control.unregistered);
    }

    @Test
    public void inBandSubtitleDataGoesToItsTrackWithItsDiscardTime() {
        MediaPlayer player = new MediaPlayer();
        RecordingTrack track = new RecordingTrack();
        // A single in-band track, so only index 0 addresses a track.
        ReflectionHelpers.setField(player, "mInbandSubtitleTracks", new SubtitleTrack[] { track });
        MediaPlayerClosure listener = new MediaPlayerClosure(player);
        // Index 1 is past the one-track array, so this data never reaches the track.
        listener.onSubtitleData(player, subtitle(1, 2_000_000L, 1_500_000L, "past the end"));
        // Index 0 reaches the track with the expected run id 2_000_001, one past the start, and a
        // discard time of (2_000_000 + 1_500_000) µs / 1000 = 3500 ms.
        listener.onSubtitleData(player, subtitle(0, 2_000_000L, 1_500_000L, "hello"));
        assertEquals(Arrays.asList("hello@2000001"), track.data);
        assertEquals(2_000_001L, track.discardRunId);
        assertEquals(3500L, track.discardTimeMs);
    }

    @Test
    public void outOfBandStreamBecomesATrackThatIsReportedAndTheThreadQuits() throws Exception {
        MediaPlayer player = new MediaPlayer();
        RecordingTrack track = new RecordingTrack();
        // The only renderer accepts every format and returns the recording track, so the track the
        // stream becomes is known in advance.
        SubtitleController controller = new SubtitleController(RuntimeEnvironment.getApplication(), null, null);
        controller.registerRenderer(new OneTrackRenderer(track));
        ReflectionHelpers.setField(player, "mSubtitleController", controller);
        // The closure quits this thread when it finishes, which the join below checks.
        HandlerThread thread = new HandlerThread("subtitles");
        thread.start();
        // Reads the whole stream into one onData call with run id -1, adds the track to the
        // out-of-band list and posts a MEDIA_INFO message to the player's event handler.
        new MediaPlayerClosure2(player, new ByteArrayInputStream("WEBVTT".getBytes(StandardCharsets.UTF_8)),
                MediaFormat.createSubtitleFormat("text/vtt", "en"), thread).run();
        assertEquals(Arrays.asList("WEBVTT@-1"), track.data);
        assertTrue(ReflectionHelpers.<List<?>>getField(player, "mOutOfBandSubtitleTracks").contains(track));
        Handler events = ReflectionHelpers.getField(player, "mEventHandler");
        assertTrue(events.hasMessages(ReflectionHelpers.<Integer>getStaticField(MediaPlayer.class, "MEDIA_INFO")));
        thread.join(5000);
        assertFalse(thread.isAlive());
        // A second, empty stream still gives one onData call, with empty text, and still quits its
        // thread.
        HandlerThread second = new HandlerThread("empty subtitles");
        second.start();
        new MediaPlayerClosure2(player, new ByteArrayInputStream(new byte[0]),
                MediaFormat.createSubtitleFormat("text/vtt", "en"), second).run();
        assertEquals(Arrays.asList("WEBVTT@-1", "@-1"), track.data);
        second.join(5000);
        assertFalse(second.isAlive());
    }

    @Test
    public void trackRunnableRefreshesTheActiveCuesAtItsTime() {
        RecordingTrack track = new RecordingTrack();
        // The time provider answers 200_000 µs (200 ms) for the current time and null for every
        // other call.
        track.setTimeProvider((MediaTimeProvider) Proxy.newProxyInstance(MediaTimeProvider.class.getClassLoader(),
                new Class<?>[] { MediaTimeProvider.class },
                (proxy, method, args) -> method.getName().equals("getCurrentTimeUs") ? 200_000L : null));
        track.show();
        SubtitleTrack.Cue cue = cue(100, 300);
        // The 100–300 ms cue covers the provider's 200 ms; adding it leaves a SubtitleTrack$1
        // runnable pending.
        track.addCue(cue);
        assertTrue(ReflectionHelpers.getField(track, "mRunnable") instanceof SubtitleTrack$1);
        // A second of main-looper time runs the runnable, which clears the field and hands the
        // active cues to updateView.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getField(track, "mRunnable"));
        assertTrue(track.shown.contains(cue));
    }

    @Test
    public void cueListIteratesTheCuesAfterTheStartUpToTheEnd() {
        // The two cues give time keys 100, 150, 200 and 300.
        SubtitleTrack.CueList list = new SubtitleTrack.CueList();
        list.add(cue(100, 200));
        list.add(cue(150, 300));
        List<Long> times = new ArrayList<>();
        // The range leaves out the start 100 and keeps the end 200, giving 150 and 200.
        for (Pair<Long, SubtitleTrack.Cue> entry : list.entriesBetween(100, 200)) times.add(entry.first);
        assertEquals(Arrays.asList(150L, 200L), times);
        // A start that lies after the end yields no entries.
        assertFalse(list.entriesBetween(300, 100).iterator().hasNext());
    }

    @Test
    public void captionListenerAppliesFontScaleAndUserStyle() {
        // Laid out 100 wide and 1000 high; the expected font size uses the height.
        WebVttRenderingWidget widget = new WebVttRenderingWidget(RuntimeEnvironment.getApplication());
        widget.layout(0, 0, 100, 1000);
        WebVttRenderingWidget$1 listener = new WebVttRenderingWidget$1(widget);
        // Scale 2 gives 2 × 1000 × 0.0533 = 106.6, checked to within 0.01.
        listener.onFontScaleChanged(2f);
        assertEquals(2f * 1000 * 0.0533f, ReflectionHelpers.<Float>getField(widget, "mFontSize"), 0.01f);
        CaptionStyle style = ((CaptioningManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAPTIONING_SERVICE)).getUserStyle();
        // Applying the user style stores it and keeps the scaled font size at 106.6.
        listener.onUserStyleChanged(style);
        assertSame(style, ReflectionHelpers.getField(widget, "mCaptionStyle"));
        assertEquals(2f * 1000 * 0.0533f, ReflectionHelpers.<Float>getField(widget, "mFontSize"), 0.01f);
    }

    /**
     * A cue with only its start and end times set, in milliseconds.
     */
    private static SubtitleTrack.Cue cue(long startMs, long endMs) {
        SubtitleTrack.Cue cue = new SubtitleTrack.Cue();
        cue.mStartTimeMs = startMs;
        cue.mEndTimeMs = endMs;
        return cue;
    }

    /**
     * Writes the track index, start and duration in microseconds, the byte length and then the
     * bytes, and rewinds so the SubtitleData constructor reads from the start.
     */
    private static SubtitleData subtitle(int index, long startUs, long durationUs, String text) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(index);
        parcel.writeLong(startUs);
        parcel.writeLong(durationUs);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        parcel.writeInt(bytes.length);
        parcel.writeByteArray(bytes);
        parcel.setDataPosition(0);
        SubtitleData data = new SubtitleData(parcel);
        parcel.recycle();
        return data;
    }

    /**
     * Replaces rendering with recording: data and discard calls go to fields, and updateView keeps
     * the cue vector it receives.
     */
    @DoNotInstrument
    static class RecordingTrack extends SubtitleTrack {
        /**
         * One entry per onData call, as text@runId.
         */
        final List<String> data = new ArrayList<>();
        long discardRunId;
        long discardTimeMs;
        Vector<Cue> shown;

        RecordingTrack() {
            super(MediaFormat.createSubtitleFormat("text/vtt", "en"));
        }

        @Override
        public void onData(String text, boolean eos, long runId) {
            data.add(text + "@" + runId);
        }

        @Override
        public void setRunDiscardTimeMs(long runId, long timeMs) {
            discardRunId = runId;
            discardTimeMs = timeMs;
        }

        @Override
        public RenderingWidget getRenderingWidget() {
            // A widget that answers every call with null.
            return (RenderingWidget) Proxy.newProxyInstance(RenderingWidget.class.getClassLoader(),
                    new Class<?>[] { RenderingWidget.class }, (proxy, method, args) -> null);
        }

        @Override
        public void updateView(Vector<Cue> cues) {
            shown = cues;
        }
    }

    /**
     * Accepts every format and always returns the same track instance.
     */
    @DoNotInstrument
    static class OneTrackRenderer extends SubtitleController.Renderer {
        private final SubtitleTrack track;

        OneTrackRenderer(SubtitleTrack track) {
            this.track = track;
        }

        @Override
        public boolean supports(MediaFormat format) {
            return true;
        }

        @Override
        public SubtitleTrack createTrack(MediaFormat format) {
            return track;
        }
    }

    /**
     * Captures the intent that the closure unregisters, instead of running the inherited
     * unregistration.
     */
    @DoNotInstrument
    static class RecordingFocusControl extends MediaFocusControl {
        PendingIntent unregistered;

        RecordingFocusControl(AudioService service) {
            super(Looper.getMainLooper(), RuntimeEnvironment.getApplication(), null, service);
        }

        @Override
        protected void unregisterMediaButtonIntent(PendingIntent intent) {
            unregistered = intent;
        }
    }

    /**
     * A fixed 4 × 2 image with one 3-byte plane; close only sets the flag.
     */
    @DoNotInstrument
    static class Frame extends Image {
        boolean closed;

        @Override public int getFormat() { return 35; }
        @Override public int getWidth() { return 4; }
        @Override public int getHeight() { return 2; }
        @Override public long getTimestamp() { return 7L; }
        /**
         * Each call builds a new plane, and each getBuffer call a new buffer.
         */
        @Override public Plane[] getPlanes() { return new Plane[] { new BufferPlane() }; }
        @Override public void close() { closed = true; }
    }

    @DoNotInstrument
    static class BufferPlane extends Image.Plane {
        @Override public int getRowStride() { return 3; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.allocate(3); }
    }
}
