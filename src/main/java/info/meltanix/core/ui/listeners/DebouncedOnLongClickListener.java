package info.meltanix.core.ui.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A long click listener that ignores a long click coming within MINIMUM_INTERVAL ms of the last
 * one it accepted. An ignored long click still counts as handled.
 */
public abstract class DebouncedOnLongClickListener implements View.OnLongClickListener {

	/**
	 * Shares the 500 ms interval, and the head start that accepts the first long click.
	 */
	private long lastClick = -DebouncedOnClickListener.MINIMUM_INTERVAL;

	public abstract boolean onDebouncedLongClick(View v);

	@Override
	public boolean onLongClick(View v) {
		long now = SystemClock.uptimeMillis();
		if (now - lastClick < DebouncedOnClickListener.MINIMUM_INTERVAL) {
			// Returning true consumes the ignored long click, so no plain click follows it.
			return true;
		}
		lastClick = now;
		return onDebouncedLongClick(v);
	}
}
