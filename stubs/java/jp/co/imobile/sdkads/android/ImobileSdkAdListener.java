/*
 * Stand-in for the i-mobile ad SDK's listener (the SDK is not served by any registry).
 */
package jp.co.imobile.sdkads.android;

/**
 * Five callbacks, one per ad event, all returning nothing.
 */
public interface ImobileSdkAdListener {
	void onAdReadyCompleted();

	void onAdShowCompleted();

	void onAdCliclkCompleted();

	void onAdCloseCompleted();

	void onFailed(FailNotificationReason reason);
}
