/*
 * Stand-in for the ad service's full-screen ad: nothing loads and nothing shows. isLoaded() is
 * always false, so the app never calls show(), which would do nothing anyway.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
