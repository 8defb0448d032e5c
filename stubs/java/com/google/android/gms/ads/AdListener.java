/*
 * Stand-in for the ad service's listener: no ad ever loads or shows, so nothing calls it;
 * onAdLeftApplication() does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLeftApplication() {
	}
}
