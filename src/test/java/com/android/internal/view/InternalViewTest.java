/*
 * Round-trips an InputBindResult through a Parcel and checks that a settings change seen by the
 * RotationPolicyListener's inner observer reaches the listener's onChange. It also checks that
 * WindowManagerPolicyThread returns the thread and looper it was given.
 */
package com.android.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.database.ContentObserver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class InternalViewTest {
    @Test
    public void bindResultReadsBackWhatTheFrameworkWrote() {
        // The first two arguments are null. The id string and the sequence 42 must come back as
        // written, and the channel must come back null.
        InputBindResult result = new InputBindResult(null, null, "com.example/.Ime", 42);
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InputBindResult read = new InputBindResultClosure().createFromParcel(parcel);
        assertEquals("com.example/.Ime", read.id);
        assertEquals(42, read.sequence);
        assertNull(read.channel);
        assertEquals(3, new InputBindResultClosure().newArray(3).length);
    }

    @Test
    public void aSettingsChangeReachesTheRotationPolicyListener() {
        // A one-element array serves as a counter that the anonymous class can change, because
        // captured locals must be effectively final.
        int[] changes = {0};
        RotationPolicy.RotationPolicyListener listener = new RotationPolicy.RotationPolicyListener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        };
        ContentObserver observer = ReflectionHelpers.getField(listener, "mObserver");
        // The observer must be the listener's first anonymous inner class, named here by its
        // binary name.
        assertSame(RotationPolicy$RotationPolicyListener$1.class, observer.getClass());
        // One simulated change to the accelerometer rotation setting must produce exactly one
        // onChange call.
        observer.onChange(false, Uri.parse("content://settings/system/accelerometer_rotation"));
        assertEquals(1, changes[0]);
    }

    @Test
    public void holdsThePolicyThreadAndLooper() {
        Thread thread = new Thread();
        // set and both getters are static, so the values are global and are not reset after this
        // test.
        WindowManagerPolicyThread.set(thread, Looper.getMainLooper());
        assertSame(thread, WindowManagerPolicyThread.getThread());
        assertSame(Looper.getMainLooper(), WindowManagerPolicyThread.getLooper());
    }
}
