package com.zaldarel.client.android.service;

/**
 * Listener for tunnel state and progress events.
 */
public interface TunnelListener {

    /**
     * Receives the tunnel's current progress value, also called once when the listener is
     * attached.
     */
    void onProgress(int progress);
    void onEvent(int eventCode, int param);
}
