/*
 * Stand-in for the service's relays, which cannot be had here: one relay on 127.0.0.1 serving
 * UDP, HTTPS (chunk frames over TLS) and WebSocket over TLS (Java-WebSocket's own server). It
 * answers each handshake with real ECDH key agreement, signed with its own RSA key pair (made with
 * keytool at start; the account API stand-in publishes its public key). It cannot reach the
 * internet, so it carries every tunnel packet back to its sender and answers pings the same way.
 */
package standin;

import app.net.Packet;
import app.net.PacketFactory;
import app.net.util.ByteCodec;
import app.net.util.Zip;
import app.server.ServerConfig;
import com.zaldarel.common.security.AesCipher;
import com.zaldarel.common.security.PacketCodec;
import crypto.EcdhKeys;
import session.KeyDerivation;
import session.SessionInfo;
import session.SessionKeys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import app.net.ChunkReader;

public class Relay {

    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final KeyPair rsa;
    private final X509Certificate certificate;
    private final SSLContext tls;
    private final DatagramSocket udp;
    private final ServerSocket https;
    private final WebSocketServer wss;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger sessionIds = new AtomicInteger(0);
    private final SecureRandom random = new SecureRandom();
    private final List<JSONObject> hellos = new CopyOnWriteArrayList<>();

    /**
     * One agreed session: its keys and whether frames are encrypted with them.
     */
    private class Session {
        final int id;
        final SessionKeys keys;
        final boolean encrypt;
        final AtomicInteger sequence = new AtomicInteger(0);

        Session(int id, SessionKeys keys, boolean encrypt) {
            this.id = id;
            this.keys = keys;
            this.encrypt = encrypt;
        }

        /**
         * The client's frame sent back under the relay's keys, same type and content.
         */
        byte[] reply(byte[] frame) {
            Packet in = PacketCodec.decryptAndParse(-1, null, null, keys.getCipherId(),
                    encrypt ? keys.getKeyC() : null, encrypt ? keys.getKeyE() : null, frame);
            byte[][] sources = in.getSources();
            if (sources == null) {
                return null;
            }
            return PacketCodec.encodeMessage(-1, null, null, keys.getCipherId(),
                    encrypt ? keys.getKeyD() : null, encrypt ? keys.getKeyF() : null,
                    PacketFactory.create(in.getPayloadType(), id), Arrays.asList(sources), sequence.incrementAndGet());
        }
    }

    public Relay() throws Exception {
        File store = File.createTempFile("relay", ".jks");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Relay Stand-in, OU=Tests, O=Stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "JKS", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        store.delete();
        certificate = (X509Certificate) keyStore.getCertificate("relay");
        rsa = new KeyPair(certificate.getPublicKey(), (PrivateKey) keyStore.getKey("relay", STORE_PASSWORD));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        daemon(this::serveUdp, "relay-udp");
        https = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::serveHttps, "relay-https");
        wss = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String hello) {
                conn.send(answer(hello, conn));
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer frame) {
                Session session = conn.getAttachment();
                byte[] reply = session == null ? null : session.reply(Arrays.copyOfRange(frame.array(), frame.position(), frame.limit()));
                if (reply != null) {
                    conn.send(reply);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
            }
        };
        wss.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        wss.setReuseAddr(true);
        wss.start();
        while (wss.getPort() == 0) {
            Thread.sleep(10);
        }
    }

    /**
     * The relay list the account API hands out: two entry relays, both this stand-in, one
     * optimised for all three carriers (flags 7), one premium (flag 8).
     */
    public ServerConfig[] records() {
        return new ServerConfig[] {record("relay-us-1", "US", 4, 7), record("relay-de-1", "DE", 0, 8)};
    }

    private ServerConfig record(String name, String country, int region, int flags) {
        JSONObject json = new JSONObject();
        try {
            json.put("n", name);
            json.put("g", new JSONObject().put("c", country).put("rg", region).put("f", flags)
                    .put("id", name).put("pv", "Stand-in").put("h", "127.0.0.1"));
            json.put("ep", new org.json.JSONArray().put("UDP").put("HTTPS").put("WS").put("WSS"));
            json.put("s", new org.json.JSONArray()
                    .put(new JSONObject().put("c", "US").put("r", 7))
                    .put(new JSONObject().put("c", "DE").put("r", 0))
                    .put(new JSONObject().put("c", "JP").put("r", 0)));
            json.put("up", udp.getLocalPort());
            json.put("hp", https.getLocalPort());
            json.put("wsp", wss.getPort());
            json.put("pk", ByteCodec.encode(rsa.getPublic().getEncoded(), 2));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ServerConfig.fromJsonWithSettings(json);
    }

    /**
     * The TLS context of the relay's certificate, which also trusts that certificate alone.
     */
    public SSLContext tlsContext() {
        return tls;
    }

    /**
     * Every hello received, as JSON, oldest first.
     */
    public List<JSONObject> hellos() {
        return hellos;
    }

    public void stop() throws Exception {
        udp.close();
        https.close();
        wss.stop(1000);
    }

    /**
     * A handshake answer: refused with reply code 2 when the hello's session ticket has expired,
     * otherwise the relay's ECDH key and random, the session id, its certificate, and its RSA
     * signature. attachment, when given, is the WebSocket the session belongs to.
     */
    private String answer(String helloText, WebSocket attachment) {
        try {
            JSONObject hello = new JSONObject(helloText);
            hellos.add(hello);
            JSONObject ticket = hello.optJSONObject("t");
            // A hello with no ticket gets the same refusal as one whose te time is already past;
            // no other field of the ticket is checked before the key agreement.
            if (ticket == null || ticket.optLong("te") < System.currentTimeMillis()) {
                return new JSONObject().put("rc", 2).toString();
            }
            JSONObject handshake = hello.getJSONObject("ch");
            KeyPair ecdh = EcdhKeys.generateKeyPair(EcdhKeys.curveName(1));
            byte[] serverRandom = new byte[32];
            random.nextBytes(serverRandom);
            SessionKeys keys = new SessionKeys(handshake.getInt("ac"));
            KeyDerivation.deriveSessionKeys(ecdh.getPrivate(),
                    KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ByteCodec.decode(handshake.getString("p"), 2))),
                    serverRandom, ByteCodec.decode(handshake.getString("r"), 2), keys);
            Session session = new Session(sessionIds.incrementAndGet(), keys, handshake.getBoolean("ed"));
            sessions.put(session.id, session);
            if (attachment != null) {
                attachment.setAttachment(session);
            }
            byte[] publicKey = ecdh.getPublic().getEncoded();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(rsa.getPrivate());
            signer.update(SessionInfo.signedContent(publicKey, serverRandom, session.id));
            return new JSONObject().put("rc", 0)
                    .put("p", ByteCodec.encode(publicKey, 2))
                    .put("r", ByteCodec.encode(serverRandom, 2))
                    .put("ci", session.id)
                    .put("crt", ByteCodec.encode(certificate.getEncoded(), 2))
                    .put("s", ByteCodec.encode(signer.sign(), 2))
                    .toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A data datagram starts with a packet header naming a known session; anything else is a hello
     * encrypted to the relay's key, answered with one compressed record.
     */
    private void serveUdp() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                udp.receive(datagram);
                byte[] data = Arrays.copyOf(datagram.getData(), datagram.getLength());
                Session session = data.length >= 32 && data[0] == 0x10 ? sessions.get(new Packet(data).getLength()) : null;
                byte[] reply = session != null ? session.reply(data)
                        : Zip.compress(answer(new String(openHello(data), StandardCharsets.UTF_8), null).getBytes(StandardCharsets.UTF_8));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, datagram.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Undoes HybridEncryptor: an RSA block with the AES mode, length and key, then the payload.
     */
    private byte[] openHello(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // The 256-byte RSA block matches the 2048-bit key made by keytool in the constructor (2048
        // / 8 = 256), so changing -keysize there means changing this value too.
        int blockSize = 256;
        ByteBuffer meta = ByteBuffer.wrap(cipher.doFinal(data, 0, blockSize));
        meta.position(5);
        byte mode = meta.get();
        int length = meta.getShort() & 0xFFFF;
        byte[] key = new byte[16];
        meta.get(key);
        byte[] payload = Arrays.copyOfRange(data, blockSize, blockSize + length);
        return mode == 1 ? AesCipher.decryptCbc(key, payload, AesCipher.defaultIv) : AesCipher.decryptGcm(key, payload);
    }

    private void serveHttps() {
        while (!https.isClosed()) {
            try {
                final Socket connection = https.accept();
                daemon(() -> serveHttpsConnection(connection), "relay-https-connection");
            } catch (IOException e) {
                if (!https.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The first chunk is the hello, answered with one chunk; the rest are frames.
     */
    private void serveHttpsConnection(Socket connection) {
        try (Socket socket = connection) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] hello = ChunkReader.readChunk(in);
            String answer = answer(new String(hello, StandardCharsets.UTF_8), null);
            writeChunk(out, answer.getBytes(StandardCharsets.UTF_8));
            Session session = sessions.get(new JSONObject(answer).optInt("ci"));
            byte[] frame;
            while (session != null && (frame = ChunkReader.readChunk(in)) != null) {
                byte[] reply = session.reply(frame);
                if (reply != null) {
                    writeChunk(out, reply);
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static void writeChunk(OutputStream out, byte[] data) throws IOException {
        out.write((Integer.toHexString(data.length) + "\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
