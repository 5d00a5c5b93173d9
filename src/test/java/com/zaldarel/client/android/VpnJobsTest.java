package com.zaldarel.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldarel.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    private MainActivity main;

    private String status() {
        return ((TextView) main.findViewById(R.id.textviewconnectedornot)).getText().toString();
    }

    private void connect(String protocol) throws Exception {
        StandIns.signIn();
        StandIns.vpnService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.switchvpn).performClick();
        StandIns.await("connected over " + protocol, 20000, () -> status().equals(main.getString(R.string.vpn_is_connected)));
    }

    private void disconnect() throws Exception {
        main.findViewById(R.id.switchvpn).performClick();
        StandIns.await("disconnected", 10000, () -> status().equals(main.getString(R.string.vpn_is_not_connected)));
    }

    @Test
    public void connectAndDisconnectOverUdp() throws Exception {
        connect("UDP");
        assertTrue(((Switch) main.findViewById(R.id.switchvpn)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connectiontimeoutlinearlayout).getVisibility());
        TunDevice.Tun tun = TunDevice.last();
        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4, 64, 17, 0, 0, 10, 0, 0, 1, 8, 8, 8, 8};
        tun.write(packet);
        assertArrayEquals(packet, tun.read(5000));
        disconnect();
        assertTrue(!((Switch) main.findViewById(R.id.switchvpn)).isChecked());
    }
}
