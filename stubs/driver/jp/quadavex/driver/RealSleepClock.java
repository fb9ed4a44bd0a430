/*
 * Part of the device stand-in: under Robolectric's paused looper, SystemClock.sleep only moves the
 * simulated clock forward, so the app's background loops that pace themselves with it spin and
 * run the clock away. On a phone the thread really sleeps; here too. The simulated clock moves on
 * with the main looper, which the driver and the tests advance in step with real time.
 */
package jp.quadavex.driver;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
