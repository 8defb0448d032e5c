/*
 * Stand-in for the ad service's interstitial request: it carries nothing, since nothing loads.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
