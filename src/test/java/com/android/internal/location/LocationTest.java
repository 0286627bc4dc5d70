/*
 * Checks that ProviderProperties survives a parcel round trip. The test writes it, rewinds the
 * parcel, reads it back with ProviderPropertiesClosure, checks newArray's length, and compares
 * each flag and both integers.
 */
package com.android.internal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void providerPropertiesReadBackWhatTheyWrote() {
        // The booleans alternate true and false, so a swapped or shifted flag shows up as a
        // mismatch. The last two values, 2 and 1, come back as mPowerRequirement and mAccuracy.
        ProviderProperties properties = new ProviderProperties(true, false, true, false, true, false, true, 2, 1);
        Parcel parcel = Parcel.obtain();
        properties.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0, or the reader would start past the written data.
        parcel.setDataPosition(0);
        ProviderPropertiesClosure creator = new ProviderPropertiesClosure();
        ProviderProperties read = creator.createFromParcel(parcel);
        assertEquals(2, creator.newArray(2).length);
        assertTrue(read.mRequiresNetwork);
        assertFalse(read.mRequiresSatellite);
        assertTrue(read.mRequiresCell);
        assertFalse(read.mHasMonetaryCost);
        assertTrue(read.mSupportsAltitude);
        assertFalse(read.mSupportsSpeed);
        assertTrue(read.mSupportsBearing);
        assertEquals(2, read.mPowerRequirement);
        assertEquals(1, read.mAccuracy);
    }
}
