/*
 * Checks that a Location written to a parcel and read back through CREATOR keeps its provider,
 * times, coordinates, altitude, speed, accuracy, extras and mock-provider mark.
 */
package android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Test
    public void creatorReadsBackWhatWriteToParcelWrote() {
        Location in = new Location("gps");
        in.setTime(1234L);
        in.setElapsedRealtimeNanos(5678L);
        in.setLatitude(51.5);
        in.setLongitude(-0.12);
        in.setAltitude(35.0);
        in.setSpeed(2.5f);
        in.setAccuracy(8f);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        in.setExtras(extras);
        in.setIsFromMockProvider(true);

        // Writing leaves the position at the end, so it is reset to 0 before the creator reads,
        // and the parcel is recycled only after reading.
        Parcel parcel = Parcel.obtain();
        in.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Location out = Location.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("gps", out.getProvider());
        assertEquals(1234L, out.getTime());
        assertEquals(5678L, out.getElapsedRealtimeNanos());
        assertEquals(51.5, out.getLatitude(), 0);
        assertEquals(-0.12, out.getLongitude(), 0);
        // Each optional value set above must come back with its has-flag set.
        assertTrue(out.hasAltitude());
        assertEquals(35.0, out.getAltitude(), 0);
        assertTrue(out.hasSpeed());
        assertEquals(2.5f, out.getSpeed(), 0);
        // Bearing was never set, so its flag must stay false after the round trip.
        assertFalse(out.hasBearing());
        assertTrue(out.hasAccuracy());
        assertEquals(8f, out.getAccuracy(), 0);
        assertEquals(7, out.getExtras().getInt("satellites"));
        assertTrue(out.isFromMockProvider());
    }
}
