/*
 * Frames messages as a 32-byte header region followed by a body, using two keys: a mask key
 * encrypts the header in place, and a message key encrypts the body. encodeMessage packs and
 * encrypts the body, writes the header, and then masks the header with IV bytes read from the
 * start of the encrypted body. decryptAndParse undoes these steps in reverse order. A null key
 * skips its layer.
 */
package com.zaldarel.common.security;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;

import app.net.Packet;

public class PacketCodec {
    static {
        new SecureRandom();
    }

    /**
     * Decrypts the body after byte 32 with the given key, which decryptAndParse passes as the
     * message key. For CBC, header bytes 8..11 encrypted under the key with ivData give a 16-byte
     * IV; for GCM, the packet timestamp becomes a 12-byte nonce. The result keeps header bytes
     * 0..15, zeroes 16..31 and holds the plaintext from byte 32.
     */
    public static Packet cryptPacket(int cryptoAlgorithm, byte[] maskKey, byte[] ivData, byte[] packet) {
        if (maskKey == null)
            return new Packet(packet);
        byte[] mask = new byte[16];
        System.arraycopy(packet, 0, mask, 0, 16);
        ByteBuffer buf = ByteBuffer.wrap(new byte[4]);
        buf.put(mask, 8, 4);
        byte[] iv = null;
        if (cryptoAlgorithm == AesCipher.CBC)
            iv = AesCipher.encryptCbc(maskKey, buf.array(), ivData);
        else if (cryptoAlgorithm == AesCipher.GCM)
            iv = intToBytes(new Packet(packet).getTimestamp());
        byte[] bytes = new byte[packet.length - 32];
        System.arraycopy(packet, 32, bytes, 0, bytes.length);
        byte[] result = AesCipher.decrypt(cryptoAlgorithm, maskKey, bytes, iv);
        if (result == null)
            return null;
        byte[] newBytes = new byte[result.length + 32];
        System.arraycopy(mask, 0, newBytes, 0, 16);
        System.arraycopy(result, 0, newBytes, 32, result.length);
        return new Packet(newBytes);
    }

    /**
     * ivData supplies only the CBC IV length, since the IV is read from packet byte 32 onward; GCM
     * always reads 12 bytes. The 32 masked bytes decrypt to 16: CBC strips one full padding block,
     * and GCM strips the 16-byte tag. On failure it returns false and leaves the packet unchanged.
     */
    public static boolean decryptInPlace(int cryptoAlgorithm, byte[] maskKey, byte[] ivData, byte[] packet) {
        if (maskKey == null)
            return true;
        int ivSize = ivData.length;
        if (cryptoAlgorithm == AesCipher.GCM)
            ivSize = 12;
        byte[] iv = new byte[ivSize];
        for (int i = 0; i < ivSize; i++)
            iv[i] = packet[32 + i];
        byte[] mask = new byte[32];
        System.arraycopy(packet, 0, mask, 0, 32);
        byte[] result = AesCipher.decrypt(cryptoAlgorithm, maskKey, mask, iv);
        if (result == null)
            return false;
        System.arraycopy(result, 0, packet, 0, result.length);
        // Header bytes the decryption did not fill, normally 16..31, are zeroed.
        for (int i = result.length; i < 32; i++)
            packet[i] = 0;

        return true;
    }

    public static Packet decryptAndParse(int cryptoAlgorithm, byte[] maskKey, byte[] maskIvData,
                                         int messageCryptoAlgorithm, byte[] messageKey, byte[] messageIvData, byte[] packet) {
        // The body IV comes from header fields, so the header must be unmasked first.
        boolean decrypted = decryptInPlace(cryptoAlgorithm, maskKey, maskIvData, packet);
        if (decrypted)
            return cryptPacket(messageCryptoAlgorithm, messageKey, messageIvData, packet);
        return null;
    }

    /**
     * Encrypts header bytes 0..15 into 32 bytes that overwrite the header region. Because the IV
     * is read from the encrypted body, the body must already be in place.
     */
    public static void encryptInPlace(int cryptoAlgorithm, byte[] maskKey, byte[] ivData, byte[] packet) {
        if (maskKey == null)
            return;
        int ivSize = ivData.length;
        if (cryptoAlgorithm == AesCipher.GCM)
            ivSize = 12;
        byte[] mask = new byte[16];
        System.arraycopy(packet, 0, mask, 0, 16);
        byte[] iv = new byte[ivSize];
        for (int i = 0; i < ivSize; i++)
            iv[i] = packet[32 + i];
        byte[] newBytes = AesCipher.crypt(cryptoAlgorithm, maskKey, mask, iv);
        System.arraycopy(newBytes, 0, packet, 0, newBytes.length);
    }

    public static byte[] encodeMessage(int cryptoAlgorithm, byte[] maskKey, byte[] maskIvData,
                                       int messageCryptoAlgorithm, byte[] messageKey, byte[] messageIvData, Packet packet,
                                       List<byte[]> packets, int sequence) {
        // Body layout: a 1 byte, a message count byte, then each message as a 2-byte length
        // followed by its bytes. Messages of 3 and 5 bytes give 2 + 5 + 7 = 14 bytes.
        int messageLength = 0;
        for (byte[] message: packets)
            messageLength += message.length + 2;
        messageLength += 1 + 1;
        ByteBuffer messageBuf = ByteBuffer.allocate(messageLength);
        messageBuf.put((byte)1);
        messageBuf.put((byte)packets.size());
        for (byte[] message: packets) {
            messageBuf.putShort((short)message.length);
            messageBuf.put(message);
        }
        // The sequence is stored as the timestamp before the IV is derived, because the IV below
        // is built from it.
        packet.setTimestamp(sequence);
        byte[] messageIv = null;
        if (messageKey != null) {
            // For CBC, the 4-byte timestamp encrypted under the message key pads to one 16-byte
            // block, the IV size CBC needs. For GCM, the sequence itself becomes the nonce.
            if (messageCryptoAlgorithm == AesCipher.CBC) {
                ByteBuffer buf = ByteBuffer.wrap(new byte[4]);
                buf.putInt(packet.getTimestamp());
                messageIv = AesCipher.encryptCbc(messageKey, buf.array(), messageIvData);
            } else if (messageCryptoAlgorithm == AesCipher.GCM)
                messageIv = intToBytes(sequence);
        }
        byte[] encrypted = null;
        if (messageKey == null)
            encrypted = messageBuf.array();
        else
            encrypted = AesCipher.crypt(messageCryptoAlgorithm, messageKey, messageBuf.array(), messageIv);
        // packet.getData() must fill exactly the 32 bytes reserved before the body; the header's
        // sequence field then holds this total size.
        int totalSize = 32 + encrypted.length;
        packet.setSequence((short)totalSize);
        ByteBuffer buff = ByteBuffer.allocate(totalSize);
        buff.put(packet.getData());
        buff.put(encrypted);
        // Masking comes last because it reads its IV from the finished body.
        if (maskKey != null)
            encryptInPlace(cryptoAlgorithm, maskKey, maskIvData, buff.array());
        return buff.array();
    }

    /**
     * 12-byte nonce with the big-endian int in bytes 0..3 and zeros in 4..11; 5 gives 00 00 00 05
     * followed by eight zero bytes.
     */
    private static byte[] intToBytes(int val) {
        ByteBuffer buf = ByteBuffer.wrap(new byte[12]);
        buf.putInt(val);
        return buf.array();
    }
}
