// Stand-in for the ad SDK's banner view: a plain banner with the word "Ad" that answers every
// load at once, and leaves the application when it is tapped, as a real ad would.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener mAdListener;
	private boolean bReady = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(64, 64, 64));
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		bReady = true;
		if (mAdListener != null) mAdListener.onReceiveAd(this);
	}

	/**
	 * Empty here because loadAd finishes at once, unlike the SDK's network load.
	 */
	public void stopLoading() {
	}

	public boolean isReady() {
		return bReady;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (mAdListener != null) mAdListener.onLeaveApplication(this);
		return true;
	}
}
