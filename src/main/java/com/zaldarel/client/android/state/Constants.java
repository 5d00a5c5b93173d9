package com.zaldarel.client.android.state;

/**
 * Mutable static fields, shared process-wide and written without synchronization.
 */
public class Constants {
    public static byte mode = 1;
    public static int level = 1;
    /**
     * The AES mode sessions use, AesCipher.CBC (1) or AesCipher.GCM (11); set once at start-up
     * from the security providers present.
     */
    public static int providerType = 1;
    /**
     * Low nibble of the first header byte of every tunnel packet.
     */
    public static final byte CSRC_COUNT = 0;
}
