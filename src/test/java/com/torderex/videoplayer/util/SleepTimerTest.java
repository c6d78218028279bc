/*
 * Checks SleepTimer notices against the real clock: checkSleepNotice gives -1 when no notice is
 * due, otherwise the notice time in ms, once.
 */
package com.torderex.videoplayer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /** Timers set just past each notice time (the clock is the real one): each notice comes once. */
    @Test
    public void noticesAtTenFiveAndOneMinutesThenZeroAtTheEnd() throws InterruptedException {
        long[] notices = { 10 * 60 * 1000, 5 * 60 * 1000, 60 * 1000, 0 };
        SleepTimer[] timers = new SleepTimer[notices.length];
        for (int i = 0; i < notices.length; i++) {
            // Each timer runs 500 ms past a notice point. After one second it has crossed that
            // point: 600500 ms minus 1000 leaves 599500, under ten minutes. The 500 ms timer has
            // ended, so it reads 0 on both checks.
            timers[i] = new SleepTimer(notices[i] + 500);
            assertEquals(-1, timers[i].checkSleepNotice());
        }
        Thread.sleep(1000);
        for (int i = 0; i < notices.length; i++) {
            assertEquals(notices[i], timers[i].checkSleepNotice());
            assertEquals(notices[i] > 0 ? -1 : 0, timers[i].checkSleepNotice());
        }
    }
}
