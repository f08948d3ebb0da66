/*
 * Stand-in for the old banner ad SDK's AdView, which no registry serves. An ad service is not
 * rebuilt here: loadAd shows a plain placeholder banner and uses no network.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends LinearLayout {
	private final AdSize adSize;

	/**
	 * adUnitId is ignored here, whereas the SDK's AdView sends it with its ad requests.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		TextView banner = new TextView(getContext());
		banner.setText("Ad");
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setGravity(Gravity.CENTER);
		addView(banner, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
	}
}
