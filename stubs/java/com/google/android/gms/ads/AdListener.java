package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener: what AdView tells of a request.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad( int errorCode ) {
	}
}
