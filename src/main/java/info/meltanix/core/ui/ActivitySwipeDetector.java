/*
 * Classifies each touch gesture on a view by comparing the release position with the press
 * position kept in downX and downY. onTouch reports every event to SwipeInterface.onTouch first,
 * then on release calls a swipe callback or, when clickable, onClick. Distance limits are in dp
 * and converted to pixels on each release through the activity's display density.
 */
package info.meltanix.core.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import info.meltanix.core.essentials.UIEssentialsAndroid;

/**
 * Turns the touches on a view into swipes and taps. Every touch is reported; a horizontal move
 * longer than MIN_DISTANCE dp is a swipe, and a touch that barely moves is a tap.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

	public interface SwipeInterface {
		public void onLeftToRight(View v);

		public void onRightToLeft(View v);

		public void onTouch(View v);

		public void onClick(View v);
	}

	private static final float MIN_DISTANCE = 60;
	private static final float TAP_DISTANCE = 10;

	private final Activity activity;
	private final SwipeInterface swipe;
	private final boolean clickable;
	/**
	 * Set on ACTION_DOWN and read on the following ACTION_UP.
	 */
	private float downX, downY;

	public ActivitySwipeDetector(Activity activity, SwipeInterface swipe, boolean clickable) {
		this.activity = activity;
		this.swipe = swipe;
		this.clickable = clickable;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		swipe.onTouch(v);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				float deltaX = event.getX() - downX;
				float deltaY = event.getY() - downY;
				// A swipe needs more than 60 dp of horizontal travel, and more horizontal than
				// vertical; at density 2, deltaX -150 px and deltaY 40 px pass the 120 px limit
				// and report right to left.
				if (Math.abs(deltaX) > UIEssentialsAndroid.dpToPx(activity, MIN_DISTANCE) && Math.abs(deltaX) > Math.abs(deltaY)) {
					if (deltaX > 0) {
						swipe.onLeftToRight(v);
					} else {
						swipe.onRightToLeft(v);
					}
				} else if (clickable && Math.abs(deltaX) < UIEssentialsAndroid.dpToPx(activity, TAP_DISTANCE) &&
						Math.abs(deltaY) < UIEssentialsAndroid.dpToPx(activity, TAP_DISTANCE)) {
					// Reached only for a release under 10 dp from the press on both axes; moves
					// between the tap and swipe limits report nothing.
					swipe.onClick(v);
				}
				return true;
			}
		}
		// Returning true for every action, including ACTION_DOWN, keeps the view receiving the
		// rest of the gesture.
		return true;
	}
}
