/*
 * Holds a process-wide millisecond time in an AtomicLong. It is seeded at class load and refreshed
 * each second by one scheduled thread, so reads are cheap but may lag by about a second.
 */
package core;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CachedClock {
	private static final AtomicLong cachedTime = new AtomicLong(System.currentTimeMillis());

	static {
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new TimeUpdater(), 1000L, 1000L,
				TimeUnit.MILLISECONDS);
	}

	public static long getCachedTime() {
		return cachedTime.get();
	}

	static class TimeUpdater implements Runnable {
		@Override
		public void run() {
			CachedClock.cachedTime.set(System.currentTimeMillis());
		}
	}
}
