package com.torderex.videoplayer.util;

/**
 * Sleep timer that reports when predefined notice times before expiry are passed.
 */
public class SleepTimer {
	/**
	 * Notice thresholds: 10, 5 and 1 minutes before expiry, in milliseconds.
	 */
	private final long SLEEP_NOTICE_TIME_1 = 10*60*1000;
	private final long SLEEP_NOTICE_TIME_2 = 5*60*1000;
	private final long SLEEP_NOTICE_TIME_3 = 1*60*1000;

	private final long startedAt;
	private final long expiresAt;
	private boolean reachedTime1, reachedTime2, reachedTime3;

	/**
	 * expiresIn is milliseconds; thresholds already inside it are marked reached so they are never
	 * reported.
	 */
	public SleepTimer(long expiresIn) {
		// Might already be short enough that time1 or time2 or time3 is passed,
		// in which case we want to make sure these flags are already set
		if (expiresIn < SLEEP_NOTICE_TIME_1) {
			reachedTime1 = true;
		}
		if (expiresIn < SLEEP_NOTICE_TIME_2) {
			reachedTime2 = true;
		}
		if (expiresIn < SLEEP_NOTICE_TIME_3) {
			reachedTime3 = true;
		}

		startedAt = System.currentTimeMillis();
		expiresAt = startedAt + expiresIn;
	}

	/**
	 * If we're passing one of the predefined times at which a sleep notice is to appear,
	 * return that notice time, in milliseconds.
	 *
	 * Each notice time is reported only once, on the first call after it was passed.
	 *
	 * If the timer has not reached one of the predefined notice times, return -1.
	 *
	 * If the timer _has_ expired, return 0.
	 */
	public long checkSleepNotice() {
		long amount;
		long now = System.currentTimeMillis();

		// The order of these ifs is important -- make sure we never miss any notices that
		// might have passed if the caller hasn't been calling us regularly
		if (!reachedTime1 && now > (expiresAt - SLEEP_NOTICE_TIME_1)) {
			amount = SLEEP_NOTICE_TIME_1;
			reachedTime1 = true;

		} else if (!reachedTime2 && now > (expiresAt - SLEEP_NOTICE_TIME_2)) {
			amount = SLEEP_NOTICE_TIME_2;
			reachedTime2 = true;

		} else if (!reachedTime3 && now > (expiresAt - SLEEP_NOTICE_TIME_3)) {
			amount = SLEEP_NOTICE_TIME_3;
			reachedTime3 = true;

		} else {
			// Zero on expiry is only reported once all pending notices have been returned, and
			// keeps being returned after that.
			amount = -1;
			if (now >= expiresAt) {
				amount = 0;
			}
		}

		return amount;
	}
}
