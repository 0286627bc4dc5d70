/*
 * Round-trips a YesNoPreference saved state through a Parcel and checks that the closure creator
 * rebuilds the same state class with the positive result kept and makes arrays of that class.
 */
package com.android.internal.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class InternalPreferenceTest {
    @Test
    public void savedStateReadsBackThePositiveResult() {
        YesNoPreference preference = new YesNoPreference(RuntimeEnvironment.application);
        // With persistence off, setValue does not store the value in shared preferences, so the
        // saved state reflects only this call.
        preference.setPersistent(false);
        preference.setValue(true);
        Parcelable state = preference.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinding to zero is required before reading, because the creator reads from the current
        // position, which is at the end of the written data.
        parcel.setDataPosition(0);
        YesNoPreferenceSavedStateClosure creator = new YesNoPreferenceSavedStateClosure();
        Object read = creator.createFromParcel(parcel);
        assertEquals(state.getClass(), read.getClass());
        assertTrue(ReflectionHelpers.<Boolean>getField(read, "wasPositiveResult"));
        // newArray must return an array whose element type is the saved state class; one element
        // is enough to check this.
        assertEquals(state.getClass(), creator.newArray(1).getClass().getComponentType());
    }
}
