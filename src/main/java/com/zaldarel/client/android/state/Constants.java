package com.zaldarel.client.android.state;

/**
 * Mutable static fields, shared process-wide and written without synchronization.
 */
public class Constants {
    public static byte mode = 1;
    public static int level = 1;
}
