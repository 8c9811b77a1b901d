/*
 * Stand-in for the i-mobile ad SDK, which no registry serves. No ad is fetched or shown:
 * in-feed adapters add no ad rows, and showAd tells the spot's listener at once that its ad
 * was shown and closed.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.Map;

public class ImobileSdkAd {
	private static final Map<String, ImobileSdkAdListener> sListeners = new HashMap<String, ImobileSdkAdListener>();

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void start(String spotId) {
	}

	public static void startAll() {
	}

	public static void stopAll() {
	}

	public static void activityDestory() {
	}

	public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
		sListeners.put(spotId, listener);
	}

	public static void showAd(Activity activity, String spotId) {
		ImobileSdkAdListener listener = sListeners.get(spotId);
		if (listener != null) {
			listener.onAdShowCompleted();
			listener.onAdCloseCompleted();
		}
	}

	public static ImobileSdkAdsNativeInfeedAdapter<ListAdapter> createNativeInfeedAdapter(Activity activity,
			String spotId, ListAdapter adapter, int layoutId) {
		return new ImobileSdkAdsNativeInfeedAdapter<ListAdapter>(adapter);
	}
}
