package com.zaldarel.client.android.service;

/**
 * Loss percentage at which the histogram turns a column red; below half of it the column is
 * green, in between orange.
 */
public class StatsConfig {
    /**
     * Loss rates are compared as percentages; with 10, a column is green below 5, orange from 5 up
     * to 10, and red at 10 or more.
     */
    public static float scale = 10.0f;
}
