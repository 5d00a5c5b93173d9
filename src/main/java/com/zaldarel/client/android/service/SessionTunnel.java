package com.zaldarel.client.android.service;

import android.preference.PreferenceManager;

import app.net.Packet;
import app.net.PacketFactory;
import app.server.ServerConfig;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.state.Constants;
import com.zaldarel.client.android.state.SettingsHolder;
import com.zaldarel.common.security.PacketCodec;

import crypto.EcdhKeys;
import session.HandshakeMessage;
import session.KeyDerivation;
import session.SessionInfo;
import session.SessionKeys;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A tunnel that agrees session keys with its entry relay in a signed ECDH handshake, then carries
 * the interface's packets as PacketCodec frames and pings the relay. Subclasses supply the
 * transport. The keys go into SettingsHolder's primary slot; WebSocket uses the secondary one.
 */
public abstract class SessionTunnel extends AbstractTunnel {

    /**
     * Frames are encrypted with the session keys only when this is set.
     */
    protected final boolean encrypt;
    private final boolean reconnect;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicInteger sequence = new AtomicInteger(0);
    private final SecureRandom random = new SecureRandom();
    private volatile SessionKeys keys = null;
    private Packet dataHeader = null;
    private Packet pingHeader = null;
    private int pingSequence = 0;
    /**
     * When the last frame came from the relay.
     */
    protected volatile long lastReceived = 0;

    /**
     * @param reconnect whether a broken relay connection is handshaken again on a new transport,
     *                  keeping the interface, instead of ending the tunnel
     */
    protected SessionTunnel(DmVpnService service, ServerConfig profile, byte flags, boolean encrypt, boolean reconnect) {
        super(service, profile, flags);
        this.encrypt = encrypt;
        this.reconnect = reconnect;
    }

    protected abstract void openTransport() throws Exception;

    protected abstract void sendHello(byte[] hello) throws Exception;

    /**
     * The relay's answer to the hello; null when it cannot be read.
     */
    protected abstract SessionInfo readAnswer() throws Exception;

    protected abstract void sendFrame(byte[] frame) throws IOException;

    /**
     * The next frame from the relay; null or an exception when the connection has ended.
     */
    protected abstract byte[] receiveFrame() throws IOException;

    protected abstract void closeTransport();

    /**
     * Called for every frame that decodes, with the relay's sequence number and the frame size.
     */
    protected void onReceived(int sequence, int size) {
    }

    /**
     * Called after each ping answer has been reported.
     */
    protected void onPingAnswer() {
    }

    /**
     * Called by the keep-alive thread before each ping.
     */
    protected void keepAlive() {
    }

    /**
     * Steps 1 to 4 while connecting, 6 while reconnecting; event 998 once connected. A refusal or
     * failure reports step 0 and event 999 with the relay's reply code (0 when there is none).
     */
    @Override
    public void start2() {
        running.set(true);
        try {
            setProgress(1);
            int code = handshake();
            if (code != 0) {
                fail(code);
                return;
            }
            openInterface();
            startTunReader();
            startKeepAlive();
            setProgress(4);
            listener.onEvent(998, 0);
            receiveLoop();
            while (reconnect && running.get()) {
                closeTransport();
                setProgress(6);
                code = handshake();
                if (code != 0) {
                    fail(code);
                    return;
                }
                setProgress(4);
                receiveLoop();
            }
            if (running.compareAndSet(true, false)) {
                shutDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (running.get()) {
                fail(0);
            }
        }
    }

    @Override
    public void stop() {
        running.set(false);
        setProgress(5);
        shutDown();
    }

    private void shutDown() {
        closeTransport();
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setProgress(0);
    }

    private void fail(int code) {
        running.set(false);
        shutDown();
        listener.onEvent(999, code);
    }

    /**
     * Opens the transport, sends the hello and checks the answer. Returns 0 once the keys are
     * agreed, or the relay's non-zero reply code; throws when the answer is missing or is not
     * signed with the relay's key.
     */
    private int handshake() throws Exception {
        openTransport();
        HandshakeMessage handshake = new HandshakeMessage();
        KeyPair keyPair = EcdhKeys.generateKeyPair(EcdhKeys.curveName(1));
        sendHello(buildHello(handshake, keyPair, encrypt).toString().getBytes(StandardCharsets.UTF_8));
        setProgress(2);
        SessionInfo answer = readAnswer();
        if (answer == null) {
            throw new IOException("No answer from the relay");
        }
        if (answer.getReplyCode() != 0) {
            return answer.getReplyCode();
        }
        if (!answer.verify(profile.buildPublicKey())) {
            throw new SecurityException("The relay's answer is not signed with its key");
        }
        SessionKeys sessionKeys = new SessionKeys(Constants.providerType);
        KeyDerivation.deriveSessionKeys(keyPair.getPrivate(), answer.getPublicKey(), answer.getRandom(), handshake.getRandom(), sessionKeys);
        SettingsHolder.getInstance().setPrimary(sessionKeys);
        synchronized (this) {
            keys = sessionKeys;
            dataHeader = PacketFactory.create((byte) 1, answer.getSessionId());
            pingHeader = PacketFactory.create((byte) 2, answer.getSessionId());
            dataHeader.setCsrcCount(Constants.CSRC_COUNT);
            pingHeader.setCsrcCount(Constants.CSRC_COUNT);
        }
        if (answer.getCountryCode() != null) {
            PreferenceStore.setCountryCode(PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()), answer.getCountryCode());
        }
        lastReceived = System.currentTimeMillis();
        setProgress(3);
        return 0;
    }

    private void receiveLoop() {
        try {
            byte[] frame;
            while ((frame = receiveFrame()) != null) {
                lastReceived = System.currentTimeMillis();
                onFrame(frame);
            }
        } catch (IOException e) {
            if (running.get()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Type 1 frames carry packets for the interface; type 2 answers a ping with the time it was
     * sent, reported as event 910 in milliseconds. Frames that do not decode are dropped.
     */
    private void onFrame(byte[] frame) throws IOException {
        SessionKeys k = keys;
        Packet packet;
        try {
            packet = PacketCodec.decryptAndParse(-1, null, null, k.getCipherId(),
                    encrypt ? k.getKeyD() : null, encrypt ? k.getKeyF() : null, frame);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (packet == null) {
            return;
        }
        onReceived(packet.getTimestamp(), frame.length);
        byte[][] sources = packet.getSources();
        if (sources == null) {
            return;
        }
        if (packet.getPayloadType() == 1) {
            for (byte[] p : sources) {
                tunOut.write(p, 0, p.length);
            }
        } else if (packet.getPayloadType() == 2 && sources[0].length >= 8) {
            listener.onEvent(910, (int) (System.currentTimeMillis() - ByteBuffer.wrap(sources[0]).getLong()));
            onPingAnswer();
        }
    }

    private synchronized void send(boolean ping, byte[] payload) {
        SessionKeys k = keys;
        byte[] frame = PacketCodec.encodeMessage(-1, null, null, k.getCipherId(),
                encrypt ? k.getKeyC() : null, encrypt ? k.getKeyE() : null,
                ping ? pingHeader : dataHeader, Collections.singletonList(payload), sequence.incrementAndGet());
        try {
            sendFrame(frame);
        } catch (IOException e) {
            if (running.get()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A ping of random length and content that starts with the time it is sent and its number.
     */
    protected void ping() {
        byte[] payload = new byte[random.nextInt(1024) + 128];
        random.nextBytes(payload);
        ByteBuffer.wrap(payload).putLong(System.currentTimeMillis()).putInt(++pingSequence);
        send(true, payload);
    }

    private void startTunReader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                try {
                    int read;
                    while (running.get() && (read = tunIn.read(buffer)) >= 0) {
                        if (read > 0) {
                            send(false, Arrays.copyOf(buffer, read));
                        }
                    }
                } catch (IOException e) {
                    if (running.get()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "TunnelReader").start();
    }

    /**
     * Pings at once, then every 10 to 15 seconds while the tunnel runs.
     */
    private void startKeepAlive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Random rand = new Random();
                while (running.get()) {
                    keepAlive();
                    ping();
                    try {
                        Thread.sleep(rand.nextInt(5000) + 10000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "TunnelKeepAlive").start();
    }
}
