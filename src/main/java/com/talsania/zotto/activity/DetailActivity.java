/*
 * Shows one Item handed over by intent: its title, its story followed by an explanation section,
 * and a bookmark toggle, with the playback buttons hidden. On create, the item's stored BK_
 * bookmark flag is copied into a TEMP_BK_ working flag, and the bookmark button flips only that
 * working flag. A full-screen ad is registered and prepared in onCreate. The back key shows that
 * ad, and closing the ad finishes the activity.
 */
package com.talsania.zotto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talsania.zotto.R;
import com.talsania.zotto.format.Item;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class DetailActivity extends Activity {

	private SharedPreferences pref = null;
	private String mItemId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバーを非表示にセット
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This call comes after requestWindowFeature because window features cannot be requested
		// once content has been set.
		setContentView(R.layout.activity_detail);

		// This is the same preferences file the list adapters read, so the BK_ and CHK_ keys are
		// shared with them.
		pref = this.getSharedPreferences("COM_TALSANIA_KOWAI", Context.MODE_PRIVATE);

		// i-mobile全画面広告の登録
		ImobileSdkAd.registerSpotFullScreen(this, "YOUR_PUBLISHER_ID", "YOUR_MEDIA_ID", "YOUR_SPOT_ID");

		// 広告閉じた時のリスナー登録(spotIdを入れること)
		ImobileSdkAd.setImobileSdkAdListener("YOUR_SPOT_ID", new ImobileSdkAdListener() {
			@Override
			public void onAdReadyCompleted() {
			}
			@Override
			public void onAdShowCompleted() {
			}
			@Override
			public void onAdCliclkCompleted() {
			}
			@Override
			public void onAdCloseCompleted() {
				// 広告を閉じたらこのActivityを終了
				finish();
			}
			@Override
			public void onFailed(FailNotificationReason ad) {
			}
		});

		// 広告の表示準備を開始
		ImobileSdkAd.start("YOUR_SPOT_ID");

		// 再生操作ボタンはすべて非表示
		findViewById(R.id.play_top).setVisibility(View.INVISIBLE);
		findViewById(R.id.play_previous).setVisibility(View.INVISIBLE);
		findViewById(R.id.play_go).setVisibility(View.INVISIBLE);
		findViewById(R.id.play_next).setVisibility(View.INVISIBLE);
		findViewById(R.id.play_end).setVisibility(View.INVISIBLE);

		// 画面遷移元からデータを引き継ぎ（１問）
		// ここで渡されているのはItemそのもの
		Item item = (Item) getIntent().getSerializableExtra("SPECIFIED_ITEM");

		// ブックマーク状態を読み込んで設定
		mItemId = item.getItemId();
		// item must be non-null here: the intent has to carry a Serializable Item under
		// SPECIFIED_ITEM, or the getItemId calls throw. mItemId, set just above, is the key
		// buttonClickBookmark uses later.
		ImageButton bookmarkButton = (ImageButton) findViewById(R.id.bookmark);
		if(pref.getBoolean("BK_"+item.getItemId(), false)) {
			bookmarkButton.setImageResource(R.drawable.book_on);
			// commit writes synchronously, so the working flag is already stored before any
			// bookmark click reads it.
			pref.edit().putBoolean("TEMP_BK_"+item.getItemId(), true).commit();
		} else {
			bookmarkButton.setImageResource(R.drawable.book_off);
			pref.edit().putBoolean("TEMP_BK_"+item.getItemId(), false).commit();
		}

		// タイトルの描画
		TextView tv1 = (TextView)findViewById(R.id.headerTextView);
		tv1.setText(item.getItemTitle());

		// 本文の描画
		TextView tv2 = (TextView)findViewById(R.id.detailTextView);
		// The body is the story, then six line breaks, a heading line and the answer.
		tv2.setText( item.getItemStory() + "\n\n\n\n\n\n"
				 	+ "【解説】" +"\n"
					+ item.getItemAnswer()+"\n");

	}



	/**
	 * ボタンのイベントリスナ。ブックマークの操作
	 *
	 * @param v (not used)
	 */
	public void buttonClickBookmark(View v){
		if(mItemId != "" && mItemId != null) {
			// This flips TEMP_BK_ only; the persistent BK_ key, which onCreate and the list
			// adapters read, is not written here.
			if(pref.getBoolean("TEMP_BK_"+mItemId, false)) {
				pref.edit().putBoolean("TEMP_BK_"+mItemId, false).commit();
			} else {
				pref.edit().putBoolean("TEMP_BK_"+mItemId, true).commit();
			}

			// ブックマーク状態を読み込んで設定
			ImageButton bookmarkButton = (ImageButton) findViewById(R.id.bookmark);
			// Re-reading the flag just written keeps the icon matched to the stored value.
			if(pref.getBoolean("TEMP_BK_"+mItemId, false)) {
				bookmarkButton.setImageResource(R.drawable.book_on);
			} else {
				bookmarkButton.setImageResource(R.drawable.book_off);
			}
		}
	}



	/**
	 * ボタンのイベントリスナ。画面を閉じる
	 *
	 * @param v (not used)
	 */
	public void buttonClickBack(View v){
		finish();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled; key-up events and every other key fall through to the
		// default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 戻るキー押下時は全画面広告を表示（閉じるとActivityを終了）
				ImobileSdkAd.showAd(this, "YOUR_SPOT_ID");
				// Consuming the event skips the default back handling, so the activity finishes
				// through onAdCloseCompleted instead.
				return true;
			default:
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// The ad SDK is released before the activity's own teardown.
		ImobileSdkAd.activityDestory();
		super.onDestroy();
	}
}
