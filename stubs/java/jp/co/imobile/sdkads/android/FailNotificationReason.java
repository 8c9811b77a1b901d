/*
 * Stand-in for the i-mobile ad SDK's failure reason (the SDK is not served by any registry).
 * The stand-in never fails, so it has no reasons.
 */
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
}
