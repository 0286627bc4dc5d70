/*
 * Parcel round trips for VpnConfig and VpnProfile. Each test fills fields, writes them with
 * writeToParcel, rewinds, reads back with the matching creator class, checks newArray's length,
 * and compares every field it set.
 */
package com.android.internal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.LinkAddress;
import android.os.Parcel;
import java.net.InetAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Test
    public void vpnConfigReadsBackWhatItWrote() throws Exception {
        VpnConfig config = new VpnConfig();
        config.user = "user";
        config.interfaze = "tun0";
        config.session = "session";
        config.mtu = 1400;
        config.addresses.add(new LinkAddress(InetAddress.getByName("10.0.0.2"), 24));
        config.dnsServers = Arrays.asList("8.8.8.8");
        config.searchDomains = Arrays.asList("example.org");
        config.startTime = 1234L;
        config.legacy = true;
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VpnConfigClosure creator = new VpnConfigClosure();
        VpnConfig read = creator.createFromParcel(parcel);
        assertEquals(2, creator.newArray(2).length);
        assertEquals("user", read.user);
        assertEquals("tun0", read.interfaze);
        assertEquals("session", read.session);
        assertEquals(1400, read.mtu);
        assertEquals(config.addresses, read.addresses);
        // routes is never set, so this compares the default value as written and read back.
        assertEquals(config.routes, read.routes);
        assertEquals(config.dnsServers, read.dnsServers);
        assertEquals(config.searchDomains, read.searchDomains);
        assertEquals(1234L, read.startTime);
        assertTrue(read.legacy);
        // When the position after reading equals the data size, the reader consumed exactly the
        // bytes the writer produced, no more and no less.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void vpnProfileReadsBackWhatItWrote() {
        // The key is given only through the constructor and is checked after the read like the
        // other fields.
        VpnProfile profile = new VpnProfile("key");
        profile.name = "name";
        profile.type = VpnProfile.TYPE_L2TP_IPSEC_PSK;
        profile.server = "vpn.example.org";
        profile.username = "user";
        profile.saveLogin = true;
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VpnProfileClosure creator = new VpnProfileClosure();
        VpnProfile read = creator.createFromParcel(parcel);
        assertEquals(2, creator.newArray(2).length);
        assertEquals("key", read.key);
        assertEquals("name", read.name);
        assertEquals(VpnProfile.TYPE_L2TP_IPSEC_PSK, read.type);
        assertEquals("vpn.example.org", read.server);
        assertEquals("user", read.username);
        assertTrue(read.saveLogin);
    }
}
