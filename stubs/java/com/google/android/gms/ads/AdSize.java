/*
 * Stand-in for the ad service's banner sizes: only SMART_BANNER, which sizes nothing, since
 * no banner shows.
 */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
