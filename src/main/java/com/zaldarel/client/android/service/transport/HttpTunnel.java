/*
 * Connects to the relay over TLS and carries the session's hello, answer and frames on that one
 * connection. openTransport must run first: it sets the socket and the two streams that every send
 * and receive uses. The 10-second read timeout covers the TLS handshake and the wait for the
 * answer; readAnswer then clears it, so later reads wait indefinitely for traffic. The answer is
 * read as UTF-8 JSON and turned into a SessionInfo.
 */
package com.zaldarel.client.android.service.transport;

import app.net.ChunkReader;
import app.server.ServerConfig;

import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.SessionTunnel;
import com.zaldarel.common.security.PinnedSSLSocketFactory;

import session.SessionInfo;
import transport.TransportProtocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * Tunnel over a TLS connection whose certificate must carry the relay's own key. Hello, answer
 * and frames travel as chunks: the size in hex on its own line, then the bytes.
 */
public class HttpTunnel extends SessionTunnel {

    /**
     * The double-encryption setting: frames are encrypted inside TLS only while it is on.
     */
    public static boolean tlsEnabled = true;

    /**
     * Replaced on each openTransport; input and output below are this socket's streams, so they
     * are only usable after openTransport has run.
     */
    private volatile Socket socket = null;
    private InputStream input = null;
    private OutputStream output = null;

    public HttpTunnel(DmVpnService service, ServerConfig profile, byte flags, boolean reconnect) {
        // tlsEnabled is read only here, so changing it later leaves an existing tunnel's inner
        // encryption as it was; flags of 0 turn inner encryption off even when tlsEnabled is on.
        super(service, profile, flags, tlsEnabled && flags != 0, reconnect);
    }

    @Override
    protected TransportProtocol getProtocol() {
        return TransportProtocol.HTTPS;
    }

    @Override
    protected void openTransport() throws Exception {
        PinnedSSLSocketFactory factory = new PinnedSSLSocketFactory(profile.buildPublicKey());
        SSLSocket s = (SSLSocket) factory.createSocket(profile.getGeo().getHost(), profile.getHttpsPort());
        socket = s;
        // Set before startHandshake, so a relay that never completes TLS fails after 10 s instead
        // of blocking.
        s.setSoTimeout(10000);
        s.startHandshake();
        input = new BufferedInputStream(s.getInputStream());
        output = s.getOutputStream();
    }

    @Override
    protected void sendHello(byte[] hello) throws IOException {
        sendFrame(hello);
    }

    @Override
    protected SessionInfo readAnswer() throws IOException {
        byte[] answer = receiveFrame();
        // From here reads block with no limit. A null chunk gives a null SessionInfo, not an
        // exception.
        socket.setSoTimeout(0);
        return answer == null ? null : SessionInfo.fromJson(new String(answer, StandardCharsets.UTF_8));
    }

    @Override
    protected void sendFrame(byte[] frame) throws IOException {
        // A 300-byte frame goes out as "12c\n" followed by the 300 bytes; the flush sends it
        // immediately instead of leaving it buffered.
        output.write((Integer.toHexString(frame.length) + "\n").getBytes(StandardCharsets.US_ASCII));
        output.write(frame);
        output.flush();
    }

    @Override
    protected byte[] receiveFrame() throws IOException {
        return ChunkReader.readChunk(input);
    }

    @Override
    protected void closeTransport() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // A failed close is only printed, because the connection is being dropped anyway.
            e.printStackTrace();
        }
    }
}
