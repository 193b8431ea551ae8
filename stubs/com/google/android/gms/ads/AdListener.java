// Stand-in for the ad service's listener: the ad stand-in never has an ad, so no callback is made.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
