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
import android.os.Handler;
import android.os.Parcel;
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
    @Implements(value = AudioService.class, isInAndroidSdk = false)
    public static class NoPersistedSettings {
        @Implementation
        protected void readPersistedSettings() {}
    }

    private AudioService service;
    private Handler audioHandler;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        service = new AudioService(RuntimeEnvironment.getApplication());
        audioHandler = ReflectionHelpers.getField(service, "mAudioHandler");
        ((ShadowLooper) Shadow.extract(audioHandler.getLooper())).pause();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
    }

    @Test
    public void ratingFactoriesKeepTheirRangesAndRefuseTheRest() {
        Rating stars = Rating.newStarRating(Rating.RATING_4_STARS, 4f);
        assertEquals(4f, stars.getStarRating(), 0);
        assertEquals(-1f, stars.getPercentRating(), 0);
        assertNull(Rating.newStarRating(Rating.RATING_4_STARS, 4.5f));
        assertNull(Rating.newStarRating(Rating.RATING_HEART, 1f));
        assertNull(Rating.newPercentageRating(100.5f));
        assertEquals(50f, Rating.newPercentageRating(50f).getPercentRating(), 0);
        assertTrue(Rating.newHeartRating(true).hasHeart());
        Rating down = Rating.newThumbRating(false);
        assertTrue(down.isRated());
        assertFalse(down.isThumbUp());
        Rating unrated = Rating.newUnratedRating(Rating.RATING_3_STARS);
        assertFalse(unrated.isRated());
        assertEquals(-1f, unrated.getStarRating(), 0);
        assertNull(Rating.newUnratedRating(0));
    }

    @Test
    public void ratingRoundTripsThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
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
        AudioService$1 callback = new AudioService$1(service);
        callback.onError(1);
        assertFalse(audioHandler.hasMessages(4));
        callback.onError(100);
        assertTrue(audioHandler.hasMessages(4));
    }

    @Test
    public void headsetProxyTracksTheDeviceAndStartsScoWhenAsked() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        ReflectionHelpers.setField(service, "mScoAudioState", 1);
        AudioService$2 listener = new AudioService$2(service);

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
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        AudioService$2 listener = new AudioService$2(service);

        listener.onServiceConnected(BluetoothProfile.A2DP, a2dp);
        assertSame(a2dp, ReflectionHelpers.getField(service, "mA2dp"));
        assertTrue(audioHandler.hasMessages(101));

        listener.onServiceDisconnected(BluetoothProfile.A2DP);
        assertNull(ReflectionHelpers.getField(service, "mA2dp"));
    }
}
