package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ads SDK's banner view. There is no ad server here, so every request ends with
 * the listener told that no ad was loaded, and the view stays empty.
 */
public class AdView extends FrameLayout {
	/** What onAdFailedToLoad is given: no ad server answered. */
	public static final int ERROR_NO_AD_SERVER = 0;

	private AdListener listener = null;

	public AdView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public void setAdListener( AdListener listener ) {
		this.listener = listener;
	}

	public void loadAd( AdRequest request ) {
		// Fails at once; the SDK's AdView requests an ad.
		if( listener != null ){
			listener.onAdFailedToLoad( ERROR_NO_AD_SERVER );
		}
	}
}
