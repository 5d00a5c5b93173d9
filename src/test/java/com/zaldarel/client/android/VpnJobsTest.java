package com.zaldarel.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.service.handshake.PacketStats;
import com.zaldarel.client.android.ui.CellGeometry;
import com.zaldarel.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import org.json.JSONObject;

import app.server.ServerConfig;
import app.server.ServerEntry;
import session.SessionTicket;
import standin.TunDevice;
import transport.TransportProtocol;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    /**
     * A 20-byte packet that assertPacketComesBack writes into the tunnel and expects back byte for
     * byte.
     */
    private static final byte[] PACKET = {0x45, 0, 0, 20, 1, 2, 3, 4, 64, 17, 0, 0, 10, 0, 0, 1, 8, 8, 8, 8};

    private MainActivity main;
    /**
     * The time setup opened the screen; testTimers counts from here.
     */
    private long started;
    private SharedPreferences settings;

    @Before
    public void openMainScreen() throws Exception {
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        StandIns.signIn();
        StandIns.vpnService();
        started = System.currentTimeMillis();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_refreshrelaylist);
        StandIns.await("the relays", 10000, () -> spinner().getCount() == 4);
    }

    @After
    public void settingsBack() {
        // Clearing the defaults after each test keeps one test's settings out of the next.
        settings.edit().clear().commit();
    }

    private Spinner spinner() {
        return main.findViewById(R.id.spinner_protocol);
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.textviewconnectedornot)).getText().toString();
    }

    private boolean switchOn() {
        return ((Switch) main.findViewById(R.id.switchvpn)).isChecked();
    }

    /**
     * Chooses the protocol on the Connect tab and flips the switch.
     */
    private void toggle(String protocol) {
        // Each match is selected in turn, so the last one wins. With no match the selection stays
        // as it was, and the switch is still clicked.
        for (int i = 0; i < spinner().getCount(); i++) {
            if (spinner().getItemAtPosition(i).equals(protocol)) {
                spinner().setSelection(i);
            }
        }
        // A click flips the switch, so toggle connects only while the switch is off; disconnect
        // uses the same click to turn it off.
        main.findViewById(R.id.switchvpn).performClick();
    }

    private void connect(String protocol) throws Exception {
        toggle(protocol);
        StandIns.await("connected over " + protocol, 20000, () -> status().equals(main.getString(R.string.vpn_is_connected)));
    }

    private void awaitRefusal(String protocol) throws Exception {
        // The latest toast persists, so callers reset ShadowToast between refusals; otherwise an
        // earlier refusal would satisfy this wait at once.
        StandIns.await(protocol + " refused", 20000, () -> main.getString(R.string.toast_zaldarel_connection_is_not_established).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(switchOn());
    }

    private void disconnect() throws Exception {
        main.findViewById(R.id.switchvpn).performClick();
        StandIns.await("disconnected", 10000, () -> status().equals(main.getString(R.string.vpn_is_not_connected)));
        assertFalse(switchOn());
    }

    private void assertPacketComesBack() throws Exception {
        TunDevice.last().write(PACKET);
        assertArrayEquals(PACKET, TunDevice.last().read(5000));
    }

    /**
     * The timer test runs only once 30 seconds have passed since the screen opened.
     */
    private void testTimers() throws InterruptedException {
        // Sleeps until 31 s after setup, a second past the 30. If 12 s have passed it sleeps 19 s;
        // Math.max stops a negative sleep when the time is already over.
        Thread.sleep(Math.max(0, started + 31000 - System.currentTimeMillis()));
        main.onTestingButton(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectAndDisconnectOverUdpWithTheTimerTest() throws Exception {
        main.onTestingButton(null);
        // Before connecting, the testing button only answers with this toast.
        assertEquals(main.getString(R.string.test_after_vpn_is_connected), ShadowToast.getTextOfLatestToast());
        settings.edit().putString("general_websitetoopenafterconnected", "example.org").commit();

        connect("UDP");
        assertTrue(switchOn());
        // NATIVE graphics mode lets Robolectric draw real pixels, so mapPixel can compare map
        // cells with flag colours. The US relay's cell must match its flag while connected, and
        // the ZA cell only after disconnecting.
        RectF entry = CellGeometry.getCellRect(new ServerEntry("US", 4, null));
        RectF elsewhere = CellGeometry.getCellRect(new ServerEntry("ZA", 0, null));
        assertEquals(StandIns.flagColour(R.drawable.us), StandIns.mapPixel(main, entry));
        assertNotEquals(StandIns.flagColour(R.drawable.za), StandIns.mapPixel(main, elsewhere));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connectiontimeoutlinearlayout).getVisibility());
        TextView countdown = main.findViewById(R.id.texttimetodisconnect);
        // The countdown must show under thirty minutes within 5 s.
        StandIns.await("the countdown", 5000, () -> countdown.getText().toString().startsWith("00:29:"));
        // With no other settings, only the client's own package is kept out of the tunnel, and the
        // MTU is 1400.
        assertEquals("[com.zaldarel.vpn]", TunDevice.last().disallowedApplications.toString());
        assertEquals(1400, TunDevice.last().mtu);
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://example.org", website.getDataString());
        assertPacketComesBack();

        main.<androidx.viewpager.widget.ViewPager>findViewById(R.id.container).setCurrentItem(1);
        TextView ping = main.findViewById(R.id.textviewping);
        StandIns.await("the ping and the histogram", 10000, () -> ping.getText().toString().startsWith(main.getString(R.string.ping)) && !PacketStats.statsList.isEmpty());
        // The interval count before the timer test, which must then add at least three entries.
        int intervals = PacketStats.statsList.size();
        testTimers();
        StandIns.await("the timer test's pings", 10000, () -> PacketStats.statsList.size() >= intervals + 3);

        disconnect();
        assertEquals(StandIns.flagColour(R.drawable.za), StandIns.mapPixel(main, elsewhere));
    }

    @Test
    public void connectAndDisconnectOverHttpsRefusingTheTimerTest() throws Exception {
        settings.edit().putBoolean("general_openwebsiteafterconnected", false)
                .putBoolean("security_double_encryption", false).commit();
        connect("HTTPS");
        assertTrue(switchOn());
        List<JSONObject> hellos = StandIns.relay().hellos();
        // With double encryption off, the newest hello must hold false under ch.ed.
        assertFalse(hellos.get(hellos.size() - 1).getJSONObject("ch").getBoolean("ed"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertPacketComesBack();
        testTimers();
        // Over HTTPS the timer test is refused with this toast instead of running.
        assertEquals(main.getString(R.string.protocol_not_supported), ShadowToast.getTextOfLatestToast());
        disconnect();
    }

    @Test
    public void webSocketsReachTheRelayAndAreRefusedByTheCertificateCheck() throws Exception {
        for (String protocol : new String[] {"WS", "WSS"}) {
            int hellos = StandIns.relay().hellos().size();
            toggle(protocol);
            awaitRefusal(protocol);
            // Exactly one more hello means the relay was reached before the refusal.
            assertEquals(hellos + 1, StandIns.relay().hellos().size());
            ShadowToast.reset();
        }
    }

    /**
     * A protocol the client has no tunnel for is refused as a relay's refusal is, and the next
     * connect goes ahead, here to a relay record that carries no account profile.
     */
    @Test
    public void aConnectThatCannotStartIsRefusedAndTheNextGoesAhead() throws Exception {
        ServerConfig relay = ServerConfig.fromJsonString(StandIns.relay().records()[0].toJson().toString());
        relay.setDefaultServer(new ServerEntry("JP", 0, null));
        relay.setProtocol(TransportProtocol.TCP);
        // Calls the service directly, bypassing the spinner and the switch.
        main.getVpnService().connect(relay, (byte) 1, false);
        // TCP must be refused with the same toast a relay refusal gives.
        awaitRefusal("TCP");
        ShadowToast.reset();

        int hellos = StandIns.relay().hellos().size();
        relay.setProtocol(TransportProtocol.WSS);
        main.getVpnService().connect(relay, (byte) 1, false);
        awaitRefusal("WSS");
        // The WSS attempt on the same config still reaches the relay, so the failed TCP attempt
        // left the service able to connect again.
        assertEquals(hellos + 1, StandIns.relay().hellos().size());
    }

    @Test
    public void aRelayRefusalShowsItsReason() throws Exception {
        SharedPreferences connectors = main.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
        SessionTicket card = PreferenceStore.getCachedDevice(connectors);
        // Sets the cached ticket's expiry an hour in the past and stores it back, so the next
        // connect offers an expired card.
        card.setExpireTime(System.currentTimeMillis() - 3600 * 1000L);
        PreferenceStore.setCachedDevice(connectors, card);
        toggle("UDP");
        // Entry 2 of the reply code array is the text the relay's refusal must put in the dialog.
        String expired = main.getResources().getStringArray(R.array.server_hello_reply_code_array)[2];
        StandIns.await("the relay's refusal", 20000, () -> StandIns.dialogText().contains(expired));
        assertFalse(switchOn());
    }

    @Test
    public void udpIsRefusedWhileTrafficIsObfuscated() throws Exception {
        settings.edit().putBoolean("security_obfuscate_network_traffic", true).commit();
        int hellos = StandIns.relay().hellos().size();
        toggle("UDP");
        awaitRefusal("UDP");
        assertEquals(hellos, StandIns.relay().hellos().size());
    }
}
