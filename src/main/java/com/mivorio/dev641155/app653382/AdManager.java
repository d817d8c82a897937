package com.mivorio.dev641155.app653382;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, leaves the content-ad
 * layout empty and has no interstitial to finish.
 */
public final class AdManager {

	private AdManager() {
	}

	static void attach(Activity activity, LinearLayout layout) {
	}

	static void resume() {
	}

	static void onInterstitialFinished() {
	}
}
