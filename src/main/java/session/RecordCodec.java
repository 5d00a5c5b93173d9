/*
 * Turns one or two received records into a SessionInfo. Each record may have a two-byte prefix
 * stripped, and is then decrypted and optionally decompressed. The parts are then ordered by a
 * marker byte, joined and parsed as JSON.
 */
package session;

import app.net.util.Zip;

import com.zaldarel.common.security.AesCipher;

public class RecordCodec {
    /**
     * When skipHeader is set, the first two bytes are dropped before decryption; under two bytes gives
     * null.
     */
    private static byte[] unwrapRecord(byte[] pktbuf, boolean zip,
            SessionKeys keys, boolean skipHeader) {
        byte[] plain = pktbuf;
        if (pktbuf == null) {
            return null;
        }
        if (skipHeader) {
            if (pktbuf.length < 2) {
                return null;
            }
            plain = new byte[pktbuf.length - 2];
            System.arraycopy(pktbuf, 2, plain, 0, plain.length);
        }
        // Cipher id 1 decrypts with keyD and keyF, and id 11 uses GCM with keyD alone. Any other
        // id, or null keys, leaves the bytes as they are.
        if (keys != null) {
            if (keys.getCipherId() == 1)
                plain = AesCipher.decrypt(keys.getCipherId(), keys.getKeyD(),
                        plain, keys.getKeyF());
            else if (keys.getCipherId() == 11)
                plain = AesCipher.decryptGcm(keys.getKeyD(), plain);
        }
        // Decompression runs after decryption, on the plaintext.
        if (zip) {
            plain = Zip.decompress(plain);
        }
        return plain;
    }

    public static SessionInfo decryptRecords(byte[] record0, byte[] record1,
            boolean zip, SessionKeys sessionKeys, boolean skipHeader) {
        byte[] total = unwrapRecord(record0, zip, sessionKeys, skipHeader);
        // A missing or empty first record gives null. A second record is optional, but if present
        // it must also decode to something non-empty.
        if ((total == null) || (total.length == 0)) {
            return null;
        }
        byte[] data1 = null;
        if ((record1 != null) && (record1.length > 0)) {
            data1 = unwrapRecord(record1, zip, sessionKeys, skipHeader);
            if ((data1 == null) || (data1.length == 0)) {
                return null;
            }
        }
        // The last byte of the first record tells which part comes first.
        if (data1 != null) {
            if (total[total.length - 1] == 1) {
                total = joinParts(total, data1);
            } else {
                total = joinParts(data1, total);
            }
        }

        // A lone record is parsed with its trailing byte kept, and new String uses the platform
        // default charset.
        return SessionInfo.fromJson(new String(total));
    }

    // Joins both parts, dropping the trailing marker byte of each.
    private static byte[] joinParts(byte[] head, byte[] tail) {
        byte[] data;
        // For example, a 5-byte head and a 3-byte tail give 6 bytes: 4 from the head, then 2 from
        // the tail. Each part needs at least one byte.
        data = new byte[head.length + tail.length - 2];
        System.arraycopy(head, 0, data, 0, head.length - 1);
        System.arraycopy(tail, 0, data, head.length - 1, tail.length - 1);
        return data;
    }
}
