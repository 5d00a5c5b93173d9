/*
 * The key position starts at byte 32 read as unsigned (0 to 255) and wraps over the key length.
 * Bytes from 32 on are only read, so applyKey needs 48 bytes and transform needs 64. transform
 * also mixes a state byte into positions 16..31; that byte is seeded from the clock and kept on
 * the instance between calls.
 */
package com.zaldarel.common.security;

/**
 * Scrambles the leading bytes of a buffer by XOR with a repeating key
 * and with later bytes of the same buffer.
 */

public class StreamScrambler {
    private byte[] key = null;
    private byte state = (byte)System.currentTimeMillis();

    public StreamScrambler(byte[] key) {
        this.key = key;
    }

    public static byte[] extractKey(byte[] encrypted) {
        byte[] key = new byte[32];
        // Needs at least 100 input bytes.
        System.arraycopy(encrypted, encrypted.length - 100, key, 0, 32);
        return key;
    }

    /**
     * Applying it twice restores bytes 0..15.
     */
    public void applyKey(byte[] data) {
        int offset = data[32];
        if (offset < 0)
            offset = offset + 256;

        for (int i = 0; i < 16; i++, offset++) {
            data[i] = (byte) (data[i] ^ key[offset % key.length] ^ data[i + 32]);
        }
    }

    public void transform(byte[] data) {
        int offset = data[32];
        if (offset < 0)
            offset = offset + 256;

        for (int i = 0; i < 32; i++, offset++) {
            if (i >= 16) {
                int index = state;
                if (index < 0)
                    index = index + 256;
                state = data[index % data.length];
            }
            byte stateByte = 0;
            if (i >= 16)
                stateByte = state;
            data[i] = (byte) (data[i] ^ key[offset % key.length] ^ data[i + 32] ^ stateByte);
        }
    }
}
