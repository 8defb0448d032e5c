/*
 * Feeds ActivitySwipeDetector synthetic down and up events under Robolectric and records its
 * callbacks as one string, so the order of calls can be checked. The second test checks that the
 * debounced click and long-click listeners ignore a repeat until Robolectric's clock has moved on.
 */
package info.meltanix.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import info.meltanix.core.ui.listeners.DebouncedOnClickListener;
import info.meltanix.core.ui.listeners.DebouncedOnLongClickListener;

@RunWith(RobolectricTestRunner.class)
public class ActivitySwipeDetectorTest {

	/**
	 * Each callback appends a short tag and a space, so the expected strings end in a space.
	 */
	private final StringBuilder calls = new StringBuilder();

	private final ActivitySwipeDetector.SwipeInterface recorder = new ActivitySwipeDetector.SwipeInterface() {
		public void onLeftToRight(View v) {
			calls.append("L>R ");
		}

		public void onRightToLeft(View v) {
			calls.append("R>L ");
		}

		public void onTouch(View v) {
			calls.append("t ");
		}

		public void onClick(View v) {
			calls.append("click ");
		}
	};

	/**
	 * A gesture is a down at (fromX, 50) and an up at (toX, toY) 10 ms later; each of the two
	 * events is reported through onTouch before any swipe or click.
	 */
	private void gesture(ActivitySwipeDetector detector, View v, float fromX, float toX, float toY) {
		detector.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		detector.onTouch(v, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void swipesAndTaps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View v = new View(activity);
		ActivitySwipeDetector detector = new ActivitySwipeDetector(activity, recorder, true);
		// Traced: 10 to 300 is a 290 px move right with 10 px of drift (L>R); 300 to 10 is left
		// (R>L); 100 to 102 at y 51 is a still tap (click); 100 to 130 with a 250 px vertical move
		// gives nothing.
		gesture(detector, v, 10, 300, 60);
		gesture(detector, v, 300, 10, 40);
		gesture(detector, v, 100, 102, 51);
		gesture(detector, v, 100, 130, 300);
		assertEquals("t t L>R t t R>L t t click t t ", calls.toString());

		calls.setLength(0);
		// With false as the third argument, a still tap gives only the two touches and no click.
		gesture(new ActivitySwipeDetector(activity, recorder, false), v, 100, 100, 50);
		assertEquals("t t ", calls.toString());
	}

	@Test
	public void debouncesRepeatedClicks() {
		// counts[0] counts clicks and counts[1] long clicks.
		final int[] counts = new int[2];
		View v = new View(Robolectric.buildActivity(Activity.class).setup().get());
		DebouncedOnClickListener click = new DebouncedOnClickListener() {
			public void onDebouncedClick(View view) {
				counts[0]++;
			}
		};
		DebouncedOnLongClickListener longClick = new DebouncedOnLongClickListener() {
			public boolean onDebouncedLongClick(View view) {
				counts[1]++;
				return false;
			}
		};
		click.onClick(v);
		click.onClick(v);
		// The first long click returns the callback's false; the repeat is swallowed, returns true
		// and does not reach the callback.
		assertFalse(longClick.onLongClick(v));
		assertTrue(longClick.onLongClick(v));
		assertEquals(1, counts[0]);
		assertEquals(1, counts[1]);

		// Moving the clock on by 600 ms is enough for both listeners to accept a call again.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		click.onClick(v);
		longClick.onLongClick(v);
		assertEquals(2, counts[0]);
		assertEquals(2, counts[1]);
	}
}
