/*
 * Writes an ApduServiceInfo.AidGroup with two AIDs, a category and a description to a Parcel, then
 * reads it back. It compares the AID list, the category and the printed form.
 */
package android.nfc.cardemulation;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class NfcCardEmulationTest {

    @Test
    public void anAidGroupComesBackFromTheParcelItWrote() {
        // The AID lists are compared with List equality, so the group read back must keep the two
        // AIDs in the order they were written.
        ApduServiceInfo.AidGroup group = new ApduServiceInfo.AidGroup(new ArrayList<>(Arrays.asList("F0010203040506", "A000000003")), "payment", "Pay");
        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ApduServiceInfo.AidGroup back = new ApduServiceInfoAidGroupClosure().createFromParcel(parcel);
        assertEquals(group.getAids(), back.getAids());
        assertEquals("payment", back.getCategory());
        assertEquals(group.toString(), back.toString());
    }
}
