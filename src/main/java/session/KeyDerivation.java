/*
 * Turns an ECDH exchange and both sides' random values into six 16-byte session keys, stored in a
 * SessionKeys object. The shared secret is first expanded into a 48-byte master secret. Each key
 * then comes from a separate key-expansion PRF call whose seed chains in the previous key. With
 * handshake debugging on, the keys, premaster, master and result are printed in hex.
 */
package session;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.ShortBufferException;

import app.net.util.ByteArrays;
import app.net.util.HexCodec;
import core.DebugLog;
import crypto.EcdhKeys;
import crypto.HmacPrf;

public class KeyDerivation {
    static {
        Boolean.parseBoolean(System
                .getProperty("crypto.ecdhe.handshake.serverhello.includes.extension.key", "false"));
    }

    public static void deriveSessionKeys(PrivateKey privateKey, PublicKey publicKey, byte[] serverRandom,
            byte[] clientRandom, SessionKeys sessionKeys)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        // Any failure in the key agreement propagates to the caller before any key is set.
        byte[] premaster = EcdhKeys.deriveSecret(privateKey, publicKey);
        if (DebugLog.handshakeDebug) {
            DebugLog.log("generateExampleSessionKey", "private " + HexCodec.toHex(privateKey.getEncoded()));
            DebugLog.log("generateExampleSessionKey", "public " + HexCodec.toHex(publicKey.getEncoded()));
            DebugLog.log("generateExampleSessionKey", "premaster " + HexCodec.toHex(premaster));
        }

        // The master seed is server random then client random; the key expansion seeds below
        // reverse this order.
        byte[] master = HmacPrf.prf(premaster, "master secret",
                ByteArrays.concat(serverRandom, clientRandom), 48);

        if (DebugLog.handshakeDebug) {
            DebugLog.log("generateExampleSessionKey", "master " + HexCodec.toHex(master));
        }

        // The premaster is zeroed as soon as the master exists, so the array holds no secret after
        // this point.
        for (int i = 0; i < premaster.length; i++) {
            premaster[i] = 0;
        }

        // Every call uses the same master and label, and only the seed differs. keyA's seed is
        // client random || server random, keyB's seed appends keyA, keyC's appends keyB, and so
        // on, so each key depends on the one before it.
        byte[] keyA = HmacPrf.prf(master, "key expansion", ByteArrays.concat(clientRandom, serverRandom), 16);
        sessionKeys.setKeyA(keyA);

        byte[] keyB = HmacPrf.prf(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), keyA), 16);
        sessionKeys.setKeyB(keyB);

        byte[] keyC = HmacPrf.prf(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), keyB), 16);
        sessionKeys.setKeyC(keyC);

        byte[] keyD = HmacPrf.prf(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), keyC), 16);
        sessionKeys.setKeyD(keyD);

        byte[] keyE = HmacPrf.prf(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), keyD), 16);
        sessionKeys.setKeyE(keyE);

        byte[] keyF = HmacPrf.prf(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), keyE), 16);
        sessionKeys.setKeyF(keyF);

        if (DebugLog.handshakeDebug)
            DebugLog.log("generateExampleSessionKey", sessionKeys.toString());
    }
}
