/*
 * Checks three pieces of the mobile-network code under Robolectric. The first is the table that
 * gives each PhoneConstants.DataState its case number. The second is the signal-strength callback
 * that stores its argument in a MobileDataStateTracker. The third is a NetworkInfo round trip
 * through a Parcel.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.telephony.SignalStrength;
import com.android.internal.telephony.PhoneConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Before
    public void runNetworkInfosStaticSetUp() throws Exception {
        // The host's NetworkInfo shadow skips it, which leaves the state map the constructor needs unset.
        RobolectricInternals.performStaticInitialization(NetworkInfo.class);
    }

    @Test
    public void theDataStateSwitchTableNumbersTheCasesInOrder() {
        // The table is indexed by enum ordinal. The asserts tie DISCONNECTED, CONNECTING,
        // SUSPENDED and CONNECTED to 1 through 4, so a change in either the enum order or the case
        // numbering fails here.
        int[] table = MobileDataStateTracker$2.$SwitchMap$com$android$internal$telephony$PhoneConstants$DataState;
        assertEquals(1, table[PhoneConstants.DataState.DISCONNECTED.ordinal()]);
        assertEquals(2, table[PhoneConstants.DataState.CONNECTING.ordinal()]);
        assertEquals(3, table[PhoneConstants.DataState.SUSPENDED.ordinal()]);
        assertEquals(4, table[PhoneConstants.DataState.CONNECTED.ordinal()]);
    }

    @Test
    public void aSignalStrengthChangeIsStoredInTheTracker() {
        MobileDataStateTracker tracker = new MobileDataStateTracker(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        SignalStrength strength = new SignalStrength();
        new MobileDataStateTrackerClosure(tracker).onSignalStrengthsChanged(strength);
        // assertSame rather than assertEquals: the tracker must hold the very object it was given.
        // The field is read by name through reflection.
        assertSame(strength, ReflectionHelpers.getField(tracker, "mSignalStrength"));
    }

    @Test
    public void aNetworkInfoComesBackFromTheParcelItWrote() {
        NetworkInfo info = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 3, "WIFI", "sub");
        // Failover and roaming are set to non-default values so that the round trip has something
        // to lose.
        info.setDetailedState(NetworkInfo.DetailedState.CONNECTED, "reason", "extra");
        info.setFailover(true);
        info.setRoaming(true);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinding is needed before the read, or the creator would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        NetworkInfo back = new NetworkInfoClosure().createFromParcel(parcel);
        // The printed forms are compared, so every field that toString shows must survive the
        // trip.
        assertEquals(info.toString(), back.toString());
        // A read position equal to the data size shows the creator consumed exactly what
        // writeToParcel wrote, no more and no less.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }
}
