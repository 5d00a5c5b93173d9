/*
 * Seals a packet for one RSA public key. A fresh 128-bit AES key encrypts the packet, and a
 * metadata block holding the header, algorithm tag, payload length and that AES key is
 * RSA-encrypted. The output is the RSA block, then the payload, then optional random padding.
 */
package com.zaldarel.common.security;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import app.net.Packet;

public class HybridEncryptor {
    private final static byte[] header = {0x2B, 0x2D, 0x2A, 0x2F, 0x0};

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns null on any failure.
     */
    public static byte[] rsaEncrypt(byte[] plain, PublicKey key) {
        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, key);
            return rsaCipher.doFinal(plain);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] encryptPacket(int algo, PublicKey recipient, byte[] packet, boolean addRandomPadding) {
        SecretKey sk = AesCipher.generateKey(128);
        byte[] payload = null;
        if (algo == AesCipher.CBC)
            payload = AesCipher.cryptWithSecretKey(algo, sk, packet, AesCipher.defaultIv);
        else if (algo == AesCipher.GCM)
            payload = AesCipher.encryptGcm(sk.getEncoded(), packet);
        // 24 bytes: 5 header bytes, 1 algorithm tag, 2 length bytes and 16 key bytes, which fill
        // the buffer exactly.
        ByteBuffer metaBuf = ByteBuffer.allocate(11 + 13);
        metaBuf.put(header);
        // The payload is built first because its length goes into the metadata; an unknown
        // algorithm code returns null here.
        if (algo == AesCipher.CBC)
            metaBuf.put((byte)1);
        else if (algo == AesCipher.GCM)
            metaBuf.put((byte)2);
        else
            return null;
        metaBuf.putShort((short)payload.length);
        metaBuf.put(sk.getEncoded());
        byte[] cryptedMeta = rsaEncrypt(metaBuf.array(), recipient);
        int size = cryptedMeta.length + payload.length;
        int random_padding = 0;
        // Padding is drawn from 0 up to one less than the gap to the limit: limit 1000 and size
        // 600 give 0..399 extra bytes. The size check keeps the nextInt bound positive.
        if (addRandomPadding && size < Packet.maxPayloadSize(1, 128)) {
            random_padding = random.nextInt(Packet.maxPayloadSize(1, 128) - size);
            if (random_padding > 0) {
                size += random_padding;
            }
        }
        ByteBuffer resultBuf = ByteBuffer.allocate(size);
        resultBuf.put(cryptedMeta);
        resultBuf.put(payload);

        if (random_padding > 0) {
            byte[] random_pad = Packet.newBuffer(random_padding);
            random.nextBytes(random_pad);
            resultBuf.put(random_pad);
        }
        return resultBuf.array();
    }
}
