/*
 * Stand-in for the i-mobile ad SDK's in-feed adapter (the SDK is not served by any registry).
 * It wraps the app's list adapter and adds no ad rows, so every position is a data position.
 */
package jp.co.imobile.sdkads.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Every call is forwarded unchanged to the wrapped adapter, and getOriginalDataPosition returns
 * its argument as it is.
 */
public class ImobileSdkAdsNativeInfeedAdapter<T extends ListAdapter> extends BaseAdapter {
	private final T mAdapter;

	ImobileSdkAdsNativeInfeedAdapter(T adapter) {
		mAdapter = adapter;
	}

	public int getOriginalDataPosition(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getView(position, convertView, parent);
	}
}
