package com.zaldarel.client.android.service;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks whether the VPN service is currently running.
 */
public class VpnRunState {

	/**
	 * A process-wide flag shared across threads. Atomic so checks and updates need no extra
	 * locking.
	 */
	public static final AtomicBoolean running = new AtomicBoolean(false);
}
