package com.zaldarel.client.android.service.handshake;

import android.util.Log;

import app.server.ServerConfig;
import app.stats.ReceiveStats;
import app.stats.ReceiveWindow;

import com.zaldarel.client.android.ClientState;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.SessionTunnel;
import com.zaldarel.client.android.state.Constants;
import com.zaldarel.common.security.HybridEncryptor;

import session.RecordCodec;
import session.SessionInfo;
import transport.TransportProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

/**
 * Tunnel over UDP datagrams. The hello is encrypted to the relay's RSA key; the relay's answer is
 * one compressed record. Received sequence numbers are counted per ping interval into
 * PacketStats.statsList for the histogram.
 */
public class UdpConnector extends SessionTunnel {

    /**
     * False while traffic obfuscation is on; a UDP connect is then refused.
     */
    public static boolean enabled = true;

    /**
     * How long the relay may stay silent before a re-handshake, when ClientState.isReconnecting
     * asks for one.
     */
    private static final long SILENCE_LIMIT = 45000L;

    private final boolean periodicReconnect;
    private final ReceiveWindow window = new ReceiveWindow();
    private final Random random = new Random();
    private volatile DatagramSocket socket = null;
    private long renewAt = 0;

    /**
     * @param reconnect         handshake again when the relay connection breaks
     * @param periodicReconnect also renew the socket every 60 to 119 seconds
     */
    public UdpConnector(DmVpnService service, ServerConfig profile, byte flags, boolean reconnect, boolean periodicReconnect) {
        // Frames are encrypted inside the tunnel whenever flags are non-zero; unlike HttpTunnel,
        // no double-encryption setting applies here.
        super(service, profile, flags, flags != 0, reconnect);
        this.periodicReconnect = periodicReconnect;
    }

    @Override
    protected TransportProtocol getProtocol() {
        return TransportProtocol.UDP;
    }

    @Override
    public void start2() {
        // The connect is refused before any socket exists: progress goes back to 0 and event 999
        // tells the listener.
        if (!enabled) {
            setProgress(0);
            listener.onEvent(999, 0);
            return;
        }
        // A new connection starts an empty histogram instead of adding to the intervals of an
        // earlier tunnel.
        PacketStats.statsList.clear();
        super.start2();
    }

    /**
     * The timer test: a burst of pings whose answers report the round trip at once.
     */
    public void tuneTimers() {
        // Each answer closes its own interval, so three pings add three entries to
        // PacketStats.statsList.
        for (int i = 0; i < 3; i++) {
            ping();
        }
    }

    @Override
    protected void openTransport() throws IOException {
        DatagramSocket s = new DatagramSocket();
        s.connect(new InetSocketAddress(profile.getGeo().getHost(), profile.getUdpPort()));
        // The 10-second limit covers only the handshake; readAnswer lifts it once the answer
        // arrives.
        s.setSoTimeout(10000);
        // The volatile field is assigned only after connect succeeds, so other threads never see a
        // socket that is not yet connected.
        socket = s;
        // nextInt(60) yields 0 to 59, so renewal falls 60 to 119 seconds ahead, spread at random.
        renewAt = System.currentTimeMillis() + (random.nextInt(60) + 60) * 1000L;
    }

    @Override
    protected void sendHello(byte[] hello) throws Exception {
        sendFrame(HybridEncryptor.encryptPacket(Constants.providerType, profile.buildPublicKey(), hello, false));
    }

    @Override
    protected SessionInfo readAnswer() throws IOException {
        byte[] record = receiveFrame();
        // From here on, receive blocks without limit; a silent relay is handled by keepAlive
        // closing the socket.
        socket.setSoTimeout(0);
        return RecordCodec.decryptRecords(record, null, true, null, false);
    }

    @Override
    protected void sendFrame(byte[] frame) throws IOException {
        socket.send(new DatagramPacket(frame, frame.length));
    }

    @Override
    protected byte[] receiveFrame() throws IOException {
        // 65536 bytes is more than any UDP payload can hold, so a datagram is never cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        socket.receive(packet);
        // The copy is trimmed to the datagram's real length, not the full buffer.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Override
    protected void closeTransport() {
        // The socket is null when openTransport never ran or failed before the assignment.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    protected void onReceived(int sequence, int size) {
        window.onPacket(sequence, size);
        if (ClientState.logEnabled) {
            Log.d("UdpConnector", "received " + sequence + ", " + size + " bytes");
        }
    }

    /**
     * Each ping answer closes one interval of receive statistics; the newest 60 are kept, and
     * event 920 reports the interval's loss percentage.
     */
    @Override
    protected void onPingAnswer() {
        ReceiveStats stats = window.takeStats(true);
        PacketStats.statsList.add(stats);
        // Entries are removed from the front, oldest first, until at most MAX_ENTRIES remain.
        while (PacketStats.statsList.size() > PacketStats.MAX_ENTRIES) {
            PacketStats.statsList.remove(0);
        }
        // The loss rate is truncated, not rounded: 7.9 percent is reported as 7.
        listener.onEvent(920, (int) stats.getLossRate());
    }

    /**
     * Closing the socket makes the tunnel handshake again on a new one: periodically when asked,
     * and when the relay has been silent too long while ClientState.isReconnecting is set.
     */
    @Override
    protected void keepAlive() {
        long now = System.currentTimeMillis();
        // Either condition alone is enough; renewAt is set again by the next openTransport.
        if ((periodicReconnect && now > renewAt)
                || (ClientState.isReconnecting && now - lastReceived > SILENCE_LIMIT)) {
            closeTransport();
        }
    }
}
