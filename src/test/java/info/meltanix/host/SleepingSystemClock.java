package info.meltanix.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock: sleep() really sleeps, as on a device, so that polling loops wait
 * instead of spinning on the fake clock. Everything else is Robolectric's paused clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class SleepingSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// SystemClock.sleep() declares no exception, so the interrupt flag is restored for the
			// caller to see.
			Thread.currentThread().interrupt();
		}
	}
}
