/*
 * Round-trips ScanResult and WifiInfo through a Parcel and checks that StateChangeResult keeps its
 * constructor arguments. A shared helper writes the object and rewinds the parcel, so each reader
 * starts at the first byte.
 */
package android.net.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import java.net.InetAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * Writes with flags 0 and returns the parcel positioned at zero, ready for a creator to read.
     */
    private static Parcel written(android.os.Parcelable object) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void aScanResultComesBackThroughItsCreator() {
        ScanResult result = new ScanResult(WifiSsid.createFromAsciiEncoded("home"), "00:11:22:33:44:55", "[WPA2-PSK]", -60, 2412, 123456789L, 150, 20);
        // Reads through the class's public CREATOR, while the WifiInfo test below builds its
        // reader directly.
        ScanResult back = ScanResult.CREATOR.createFromParcel(written(result));
        assertEquals(result.toString(), back.toString());
        // The timestamp and both distance fields are asserted one by one, in addition to the
        // toString comparison.
        assertEquals(123456789L, back.timestamp);
        assertEquals(150, back.distanceCm);
        assertEquals(20, back.distanceSdCm);
    }

    @Test
    public void aWifiInfoComesBackFromTheParcelItWrote() throws Exception {
        WifiInfo info = new WifiInfo();
        info.setNetworkId(7);
        info.setRssi(-55);
        info.setLinkSpeed(54);
        // Four bytes make an IPv4 address. getIpAddress is compared after the trip to check the
        // address survives in its numeric form.
        info.setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 9}));
        info.setSSID(WifiSsid.createFromAsciiEncoded("home"));
        info.setBSSID("00:11:22:33:44:55");
        info.setMacAddress("66:77:88:99:aa:bb");
        info.setMeteredHint(true);
        info.setSupplicantState(SupplicantState.COMPLETED);
        Parcel parcel = written(info);
        WifiInfo back = new WifiInfoClosure().createFromParcel(parcel);
        assertEquals(info.toString(), back.toString());
        assertEquals(info.getIpAddress(), back.getIpAddress());
        // An equal position and size show that the reader consumed every byte written and no more.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void aStateChangeHoldsWhatItWasGiven() {
        WifiSsid ssid = WifiSsid.createFromAsciiEncoded("home");
        StateChangeResult change = new StateChangeResult(4, ssid, "00:11:22:33:44:55", SupplicantState.ASSOCIATED);
        assertEquals(4, change.networkId);
        // assertSame: the constructor must keep the SSID object it was given, not a copy.
        assertSame(ssid, change.wifiSsid);
        assertEquals("00:11:22:33:44:55", change.BSSID);
        assertEquals(SupplicantState.ASSOCIATED, change.state);
    }
}
