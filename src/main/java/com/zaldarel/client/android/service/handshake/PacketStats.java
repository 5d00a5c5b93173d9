package com.zaldarel.client.android.service.handshake;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.stats.ReceiveStats;

/**
 * Receive statistics of the running UDP tunnel, one entry per interval, oldest first; the status
 * tab's histogram draws this list while the tunnel appends to it.
 */
public class PacketStats {
    /**
     * One entry is added per ping answer, so the histogram spans the last 60 intervals.
     */
    public static final int MAX_ENTRIES = 60;

    /**
     * Copy-on-write lets the histogram iterate while the tunnel adds and trims entries, without a
     * ConcurrentModificationException.
     */
    public static final List<ReceiveStats> statsList = new CopyOnWriteArrayList<>();
}
