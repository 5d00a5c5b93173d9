/*
 * Robolectric checks of four client rules, each test standing alone: a relay's handshake answer
 * verifies only with the right key and unchanged content; frame headers survive scrambling and a
 * tampered GCM frame is rejected; a receive window counts loss and duplicates; and per-app and MTU
 * settings reach the interface builder. Only the last test uses shared state. It installs fake
 * packages, writes default preferences and reads what TunDevice.last() recorded after each
 * establishInterface call.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.common.security.AesCipher;
import com.zaldarel.common.security.HybridEncryptor;
import com.zaldarel.common.security.PacketCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

import app.net.Packet;
import app.net.PacketFactory;
import app.net.util.ByteCodec;
import app.stats.ReceiveStats;
import app.stats.ReceiveWindow;
import session.SessionInfo;
import standin.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {

    /**
     * Registers an enabled package with Robolectric's shadow package manager so it is listed as
     * installed. The per-app test installs two packages so it can show that only the flagged one
     * lands in each list.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A relay's answer counts only when signed with the relay's own key over its ECDH key, random
     * and session id.
     */
    @Test
    public void aHandshakeAnswerMustBeSignedWithTheRelaysKey() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair relay = rsa.generateKeyPair();
        byte[] key = {1, 2, 3};
        byte[] random = {4, 5, 6};
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(relay.getPrivate());
        // The signature covers the same key, random and session id 7 that the JSON answer carries
        // under p, r and ci, so the unchanged answer verifies.
        signer.update(SessionInfo.signedContent(key, random, 7));
        JSONObject answer = new JSONObject().put("rc", 0).put("p", ByteCodec.encode(key, 2))
                .put("r", ByteCodec.encode(random, 2)).put("ci", 7).put("s", ByteCodec.encode(signer.sign(), 2));

        assertTrue(SessionInfo.fromJson(answer.toString()).verify(relay.getPublic()));
        assertFalse(SessionInfo.fromJson(answer.toString()).verify(rsa.generateKeyPair().getPublic()));
        // put changes answer in place, so the session id is 8 after signing and verification must
        // fail even with the relay's own key.
        assertFalse(SessionInfo.fromJson(answer.put("ci", 8).toString()).verify(relay.getPublic()));

        // A hello that already fills a packet gets no random padding.
        byte[] hello = new byte[1100];
        // Only lengths are compared: the second call asks for padding and must not grow the
        // 1100-byte hello.
        assertEquals(HybridEncryptor.encryptPacket(AesCipher.CBC, relay.getPublic(), hello, false).length,
                HybridEncryptor.encryptPacket(AesCipher.CBC, relay.getPublic(), hello, true).length);
    }

    /**
     * A frame keeps its header when scrambled, whatever its timestamp, and one whose tag fails is
     * dropped rather than read.
     */
    @Test
    public void framesKeepTheirHeaderAndAForgedOneIsDropped() {
        Packet packet = new Packet(new byte[132], (byte) 1);
        // The negative timestamp is set before the first 32 bytes are copied, so the snapshot
        // includes it and scramble must leave it as it was.
        packet.setTimestamp(-99);
        byte[] header = Arrays.copyOf(packet.getData(), 32);
        packet.scramble();
        assertArrayEquals(header, Arrays.copyOf(packet.getData(), 32));

        byte[] key = new byte[16];
        byte[] frame = PacketCodec.encodeMessage(-1, null, null, AesCipher.GCM, key, null,
                PacketFactory.create((byte) 1, 0), Collections.singletonList(new byte[] {1, 2, 3}), 5);
        // Decrypting a clone keeps frame as encoded, whatever decryptAndParse does to its input,
        // so the bit flip below is the only change.
        assertArrayEquals(new byte[] {1, 2, 3}, PacketCodec.decryptAndParse(-1, null, null, AesCipher.GCM, key, null, frame.clone()).getSources()[0]);
        // With one bit of the final byte flipped, decryptAndParse must return null rather than a
        // parsed message.
        frame[frame.length - 1] ^= 1;
        assertNull(PacketCodec.decryptAndParse(-1, null, null, AesCipher.GCM, key, null, frame));
    }

    /**
     * What the histogram draws: the share of a sequence range never received, and the resent
     * (duplicate) packets, counted per interval.
     */
    @Test
    public void receiveStatisticsCountLossAndResending() {
        ReceiveWindow window = new ReceiveWindow();
        for (int sequence = 1; sequence <= 10; sequence++) {
            if (sequence != 5) {
                window.onPacket(sequence, 100);
            }
        }
        // Sequence 3 arriving again must be reported true, and it becomes the one duplicate
        // counted below.
        assertTrue(window.onPacket(3, 100));
        ReceiveStats stats = window.takeStats(true);
        // One missing sequence (5) out of the range 1 to 10 gives 1 / 10 = 10.0 percent; the
        // repeat of 3 does not fill that gap.
        assertEquals(10.0f, stats.getLossRate(), 0.001f);
        assertEquals(1, stats.getDuplicates());
        assertEquals(1, stats.getLostPackets());
        // A second take with nothing new shows 0 loss, so the first takeStats(true) started the
        // counts over.
        assertEquals(0.0f, window.takeStats(true).getLossRate(), 0.001f);
    }

    /**
     * Mode 2 with an allow flag must pass only that package as allowed. Mode 3 with a disallow
     * flag must disallow that package and the client's own. The stored mtu is not used as written:
     * 1500 must arrive as 1436 and 1200 as 1340.
     */
    @Test
    public void perAppModesAndTheClampedMtuReachTheInterface() throws Exception {
        install("org.example.mail");
        install("org.example.game");
        DmVpnService service = Robolectric.setupService(DmVpnService.class);

        // commit writes synchronously, so the settings are in place before establishInterface
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("vpn_type", 2)
                .putBoolean("allow.org.example.mail", true).putString("mtu", "1500").commit();
        service.establishInterface("allowed").close();
        assertEquals("[org.example.mail]", TunDevice.last().allowedApplications.toString());
        assertTrue(TunDevice.last().disallowedApplications.isEmpty());
        assertEquals(1436, TunDevice.last().mtu);

        // The mail package's allow flag is still set from the first round; the last checks show it
        // does not carry into mode 3's disallowed list.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("vpn_type", 3)
                .putBoolean("disallow.org.example.game", true).putString("mtu", "1200").commit();
        service.establishInterface("disallowed").close();
        assertTrue(TunDevice.last().allowedApplications.isEmpty());
        // The client's own package is disallowed even though no flag names it.
        assertTrue(TunDevice.last().disallowedApplications.contains("com.zaldarel.vpn"));
        assertTrue(TunDevice.last().disallowedApplications.contains("org.example.game"));
        assertFalse(TunDevice.last().disallowedApplications.contains("org.example.mail"));
        assertEquals(1340, TunDevice.last().mtu);
    }
}
