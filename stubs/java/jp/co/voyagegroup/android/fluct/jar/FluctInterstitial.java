/*
 * Stand-in for the fluct interstitial ad SDK, which no registry serves. It has no ad to show:
 * each request is logged and reported to the callback as not shown.
 */
package jp.co.voyagegroup.android.fluct.jar;

import android.content.Context;
import android.util.Log;

/**
 * The context argument is ignored, and showIntersitialAd reports -1 at once to the callback, if
 * one is set.
 */
public class FluctInterstitial {
	private static final int STATUS_NOT_SHOWN = -1;
	private final String mMediaId;
	private FluctInterstitialCallback mCallback;

	public interface FluctInterstitialCallback {
		void onReceiveAdInfo(int status);
	}

	public FluctInterstitial(Context context, String mediaId) {
		mMediaId = mediaId;
	}

	public void setFluctInterstitialCallback(FluctInterstitialCallback callback) {
		mCallback = callback;
	}

	public void showIntersitialAd() {
		Log.i("FluctInterstitial", "no interstitial ad to show for " + mMediaId);
		if (mCallback != null) {
			mCallback.onReceiveAdInfo(STATUS_NOT_SHOWN);
		}
	}
}
