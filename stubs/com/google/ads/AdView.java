/*
 * Stand-in for the AdMob SDK's AdView (an ad service, not rebuilt): an empty view that layouts can
 * inflate; loadAd fetches and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	/**
	 * Gives attrs only to View, so ad size and ad unit attributes in the layout are ignored, while
	 * the real AdView reads them.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
