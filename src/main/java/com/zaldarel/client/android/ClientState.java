/*
 * Holds process-wide client state in mutable static fields; retryDelay starts at 3, 4 or 5, taken
 * from the clock modulo 3.
 */
package com.zaldarel.client.android;

public class ClientState {

    public static boolean logEnabled = true;

    public static int connectionState;

    public static int retryDelay = (int) (System.currentTimeMillis() % 3L) + 3;

    public static boolean isReconnecting = false;
    public static String uuid = null;
    public static boolean isRunning = false;

    public static byte[] appVersion = new byte[]{0,0, 0,0};

}
