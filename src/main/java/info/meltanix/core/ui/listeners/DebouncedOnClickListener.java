package info.meltanix.core.ui.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming within MINIMUM_INTERVAL ms of the last one it
 * accepted, so that a double tap does not run an action twice.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

	static final long MINIMUM_INTERVAL = 500;

	/**
	 * Starts one interval in the past, so the first click is accepted even when uptime is below
	 * 500 ms.
	 */
	private long lastClick = -MINIMUM_INTERVAL;

	public abstract void onDebouncedClick(View v);

	@Override
	public void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		// Timing runs from the last accepted click, so taps every 300 ms pass at 0, 600 and 1200.
		if (now - lastClick >= MINIMUM_INTERVAL) {
			lastClick = now;
			onDebouncedClick(v);
		}
	}
}
