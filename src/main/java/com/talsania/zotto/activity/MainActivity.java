/*
 * Shows the main story list screen with four tabs (all, popular, favourites, history), all drawn
 * in one ListView through an ad-inserting native in-feed adapter that wraps the current tab's list
 * adapter. On start, if the network is up and the saved update date is earlier than today, stories
 * are fetched by an HTTP POST and parsed in parseJson; otherwise the lists saved with FileMng are
 * read back. The list fields are shared by the adapters, the click handlers and the save calls, so
 * they are changed in place and the list view is invalidated after each change. Bookmark state is
 * kept twice, as BK_ preference flags and as the saved favourites list. Opened stories get a CHK_
 * flag, a history entry and an id appended to a comma list that is sent with the next update
 * request.
 */
package com.talsania.zotto.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talsania.zotto.R;
import com.talsania.zotto.adapter.ItemListAdapter;
import com.talsania.zotto.adapter.RankingItemListAdapter;
import com.talsania.zotto.format.Item;
import com.talsania.zotto.utility.FileMng;
import com.talsania.zotto.utility.HttpPostHandler;
import com.talsania.zotto.utility.HttpPostTask;
import com.talsania.zotto.utility.ItemComparator;
import com.talsania.zotto.utility.RateThisApp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeInfeedAdapter;
import jp.co.voyagegroup.android.fluct.jar.FluctInterstitial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * A single callback instance is handed to the interstitial in onCreate; it ignores the
	 * delivery status.
	 */
	private final FluctInterstitial.FluctInterstitialCallback interstitialCallback = new InterstitialCallback();

	/**
	 * The in-feed adapter currently set on mListView. It is replaced on each tab change or list
	 * rebuild, and the click handler uses it to map a row position that may include ad rows back
	 * to a position in the tab's own list.
	 */
	ImobileSdkAdsNativeInfeedAdapter<ListAdapter> nativeInfeedAdapter = null;
	private FluctInterstitial interstitial;
	// 定数　サーバー更新チェックURL
	public static final String URL_CHECK_UPDATE = "http://stories.example/kowaihanashi/update_talsania.php";
	/**
	 * Preferences holding the last update date, the BK_, TEMP_BK_ and CHK_ flags per item id, and
	 * the use-count id list. Set in initProcess, which must run before any other method reads it.
	 */
	SharedPreferences pref = null;

	private ViewFlipper mGridViewFlipper;
	private ViewFlipper mAdViewFlipper;
	private ImageButton mLastButton;
	private ListView mListView = null;
	private ItemListAdapter mAdapter1;
	private RankingItemListAdapter mAdapter2;
	private ItemListAdapter mAdapter3;
	private ItemListAdapter mAdapter4;
	/**
	 * All stories from the server response, before duplicates are dropped; parseJson appends to it
	 * and saves it.
	 */
	private ArrayList<Item> mListItemsAll = null;
	/**
	 * Backing lists for tabs 1 to 4 in order: all unique stories, stories with a use count above
	 * zero, favourites, and history with the newest entry first.
	 */
	private ArrayList<Item> mListItems1 = null;
	private ArrayList<Item> mListItems2 = null;
	private ArrayList<Item> mListItems3 = null;
	private ArrayList<Item> mListItems4 = null;
	private int mRequestKey = 1; // 1:全部 2:人気 3:お気に入り 4:履歴
	/**
	 * History length limit used by addHistory.
	 */
	private final int COUNT_FOR_MAX_HISTORY = 30;
	/**
	 * How many rounds parseJson spends trying to save its three lists.
	 */
	private final int COUNT_FOR_MAX_SAVE_CHALLENGE = 3;
	/**
	 * True once loadStatus has filled the lists from files, which tells setupItemsAndGridView to
	 * keep them instead of creating empty ones.
	 */
	private boolean mLoadingFlag = false;
	/**
	 * The story last opened from the list, kept so onStart can apply a bookmark change made while
	 * the detail screen was shown.
	 */
	private Item mSelectedItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Runs first because every later branch reads pref.
		initProcess();

		// The interstitial is created and asked to show as soon as the screen is created;
		// buttonClick2 and the exit dialog show it again later.
		interstitial = new FluctInterstitial(getApplicationContext(),"YOUR_FLUCT_MEDIA_ID"); // 広告枠IDを設定
		// 配信コールバックを設定
		interstitial.setFluctInterstitialCallback(interstitialCallback);
		// 広告配信のリクエスト
		interstitial.showIntersitialAd();

		// Registers and starts the full-screen ad spot; onPause, onResume and onDestroy later
		// stop, restart and release it.
		ImobileSdkAd.registerSpotFullScreen(this, "YOUR_FULLSCREEN_PUBLISHER_ID", "YOUR_FULLSCREEN_MEDIA_ID", "YOUR_FULLSCREEN_SPOT_ID");

		ImobileSdkAd.start("YOUR_FULLSCREEN_SPOT_ID");

		// ネットワーク接続チェック
		if (MainActivity.isConnected(this)) {
			// 前回更新日より日付が進んでいればサーバからデータを取得
			if (checkDateForUpdate()) {
				// loadStatus is not called in this branch: the story lists start empty and are
				// filled by parseJson, while bookmarks and history are read back from their files.
				// The list view must exist before the asynchronous response arrives, because
				// parseJson sets its adapter.
				setupItemsAndGridView();
				// Added into the empty list objects that the adapters already hold, so the
				// adapters show them without being rebuilt.
				mListItems3.addAll((ArrayList<Item>) FileMng.Load(this, "mListItems3.dat"));
				mListItems4.addAll((ArrayList<Item>) FileMng.Load(this, "mListItems4.dat"));
				// The "kowaihanashi/" segment becomes the prefix "check_", so
				// .../kowaihanashi/update_talsania.php is requested as
				// .../check_update_talsania.php. After that every "q" is replaced by "s".
				String wkUrl = URL_CHECK_UPDATE.replaceAll("kowaihanashi/",
						"check_");
				wkUrl = wkUrl.replaceAll("q", "s");
				// "TALSANIA" goes out as request_code and the comma list of opened ids as use_id;
				// an empty list is sent as an empty string.
				exec_post(wkUrl, "TALSANIA",
						pref.getString("STORY_USE_COUNT_LIST", ""));
			} else {
				// Loading first sets mLoadingFlag, so setupItemsAndGridView keeps the loaded lists
				// instead of replacing them.
				loadStatus();
				// データセットアップ
				setupItemsAndGridView();
			}
		} else {
			Toast.makeText(MainActivity.this,
					"ネットワークに接続できません。接続状況を確認して再起動してください", Toast.LENGTH_LONG).show();
			loadStatus();
			// データセットアップ
			setupItemsAndGridView();
		}
	}

	/**
	 * 初期設定についての処理
	 */
	public void initProcess() {
		// The highlighted first tab button becomes mLastButton, so buttonClick1 can later switch
		// its icon back off.
		pref = getSharedPreferences("COM_TALSANIA_KOWAI", Context.MODE_PRIVATE);
		ImageButton thisButton = (ImageButton) findViewById(R.id.menu1);
		thisButton.setImageDrawable(getResources().getDrawable(
				R.drawable.menu1_on));
		mLastButton = thisButton;
	}

	@Override
	protected void onStart() {
		super.onStart();
		RateThisApp.onStart(this);
		RateThisApp.showRateDialogIfNeeded(this);

		// Runs on every return to this screen, including the return from the detail screen opened
		// by a list click.
		if (mListView != null) {
			if (mListItemsAll.size() > 0) {
				if (mSelectedItem != null) {
					// True when exactly one of the BK_ and TEMP_BK_ flags of the opened item is
					// set; when both are equal, nothing changes.
					if (((!pref.getBoolean("BK_" + mSelectedItem.getItemId(),
							false))
							|| (!pref.getBoolean(
									"TEMP_BK_" + mSelectedItem.getItemId(),
									false)))
							&& ((pref
									.getBoolean(
											"BK_" + mSelectedItem.getItemId(),
											false))
									|| (pref.getBoolean("TEMP_BK_"
											+ mSelectedItem.getItemId(), false)))) {
						// BK_ set but TEMP_BK_ clear: the item loses its bookmark. In the other
						// case, with TEMP_BK_ set and BK_ clear, BK_ is set, TEMP_BK_ is cleared
						// and the item is added to the favourites.
						if ((pref.getBoolean("BK_" + mSelectedItem.getItemId(),
								false))
								&& (!pref.getBoolean("TEMP_BK_"
										+ mSelectedItem.getItemId(), false))) {
							pref.edit()
									.putBoolean("BK_" + mSelectedItem.getItemId(), false)
									.commit();
							// 選択されたストーリーがブックマークされている
							// → 未ブックマークに変更
							deleteBookmark(mSelectedItem);
							// Cleared so the same change is not applied again on a later onStart.
							mSelectedItem = null;
						} else {
							pref.edit()
									.putBoolean("BK_" + mSelectedItem.getItemId(), true)
									.commit();
							pref.edit()
									.putBoolean(
											"TEMP_BK_" + mSelectedItem.getItemId(),
											false).commit();
							addBookmark(mSelectedItem);
							mSelectedItem = null;
						}
					}
				}
			}
		}
	}

	/**
	 * データ取得後のグリッドビュー設定 画面の独自設定
	 */
	public void setupItemsAndGridView() {
		mGridViewFlipper = (ViewFlipper) findViewById(R.id.gridViewFlipper);
		mAdViewFlipper = (ViewFlipper) findViewById(R.id.adViewFlipper);

		// When nothing was loaded from files, fresh empty lists are made here, and parseJson or
		// the loads in onCreate fill them later.
		if (mLoadingFlag == false) {
			mListItemsAll = new ArrayList<Item>();
			mListItems1 = new ArrayList<Item>();
			mListItems2 = new ArrayList<Item>();
			mListItems3 = new ArrayList<Item>();
			mListItems4 = new ArrayList<Item>();
		}

		// Each adapter holds a reference to its list, so later in-place changes to the lists show
		// after invalidateViews without new adapters.
		mAdapter1 = new ItemListAdapter(this, mListItems1);
		mAdapter2 = new RankingItemListAdapter(this, mListItems2);
		mAdapter3 = new ItemListAdapter(this, mListItems3);
		mAdapter4 = new ItemListAdapter(this, mListItems4);

		mListView = (ListView) findViewById(R.id.listView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list view may contain ad rows, so a row position is mapped through
				// getOriginalDataPosition before indexing; for example, with one ad row above it,
				// position 3 may map to list index 2.
				Item thisItem = null;
				switch (mRequestKey) {
				case 1:
					if (nativeInfeedAdapter != null) {
						thisItem = mListItems1.get(nativeInfeedAdapter
								.getOriginalDataPosition(position));
					} else {
						thisItem = mListItems1.get(position);
					}
					break;
				case 2:
					if (nativeInfeedAdapter != null) {
						thisItem = mListItems2.get(nativeInfeedAdapter
								.getOriginalDataPosition(position));
					} else {
						thisItem = mListItems2.get(position);
					}
					break;
				case 3:
					if (nativeInfeedAdapter != null) {
						thisItem = mListItems3.get(nativeInfeedAdapter
								.getOriginalDataPosition(position));
					} else {
						thisItem = mListItems3.get(position);
					}
					break;
				case 4:
					if (nativeInfeedAdapter != null) {
						thisItem = mListItems4.get(nativeInfeedAdapter
								.getOriginalDataPosition(position));
					} else {
						thisItem = mListItems4.get(position);
					}
					break;
				}

				if (thisItem != null) {
					// 未チェックの場合
					// → チェックを付ける
					if (pref.getBoolean("CHK_" + thisItem.getItemId(), false) == false) {
						pref.edit()
								.putBoolean("CHK_" + thisItem.getItemId(), true)
								.commit();
					}

					// 履歴に追加
					addHistory(thisItem);

					// Remembered for onStart, which runs when the detail screen closes.
					mSelectedItem = thisItem;

					Intent intent = new Intent(MainActivity.this, DetailActivity.class);
					// Item is passed as an extra, so it must be serializable or parcelable.
					intent.putExtra("SPECIFIED_ITEM", thisItem);
					startActivity(intent);
				}
			}

		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes long presses, so they do not go on to open the story.
				return true;
			}
		});

		ImobileSdkAd.registerSpotInline(MainActivity.this, "YOUR_INLINE_PUBLISHER_ID", "YOUR_INLINE_MEDIA_ID","YOUR_INLINE_SPOT_ID");

		ImobileSdkAd.start("YOUR_INLINE_SPOT_ID");

		// The list view first shows tab 1, so the all-stories adapter is wrapped here, matching
		// the initial mRequestKey of 1.
		nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
				MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter1, R.layout.item_list_row);

		mListView.setAdapter(nativeInfeedAdapter);
		mListView.invalidateViews();
	}

	/**
	 * Toggles the bookmark of the item whose position is stored in the tapped view's tag. The
	 * position indexes the tab's list directly, without the ad-row mapping used for row clicks.
	 * Positions outside the list and unknown tab keys do nothing.
	 */
	public void buttonClickBookmark(View v) {
		if (v.getTag() != null) {
			int position = (Integer) v.getTag();
			Item thisItem = null;
			switch (mRequestKey) {
			case 1:
				if (position >= 0 && position < mListItems1.size()) {
					thisItem = mListItems1.get(position);
				}
				break;
			case 2:
				if (position >= 0 && position < mListItems2.size()) {
					thisItem = mListItems2.get(position);
				}
				break;
			case 3:
				if (position >= 0 && position < mListItems3.size()) {
					thisItem = mListItems3.get(position);
				}
				break;
			case 4:
				if (position >= 0 && position < mListItems4.size()) {
					thisItem = mListItems4.get(position);
				}
				break;
			default:
				return;
			}

			if (thisItem != null) {
				// The BK_ flag, not membership in the favourites list, decides which way the
				// toggle goes.
				if (pref.getBoolean("BK_" + thisItem.getItemId(), false)) {
					// ブックマークの場合
					// → 未ブックマークに変更
					pref.edit()
							.putBoolean("BK_" + thisItem.getItemId(), false)
							.commit();
					deleteBookmark(thisItem);
				} else {
					// 未ブックマークの場合
					// → ブックマークに変更
					pref.edit()
							.putBoolean("BK_" + thisItem.getItemId(), true)
							.commit();
					addBookmark(thisItem);
				}
			}
		}
	}

	/**
	 * Same toggle as buttonClickBookmark, for callers that already have the position instead of a
	 * tagged view.
	 */
	public void checkBookmarkAndEdit(int position) {
		Item thisItem = null;

		switch (mRequestKey) {
		case 1:
			if (position >= 0 && position < mListItems1.size()) {
				thisItem = mListItems1.get(position);
			}
			break;
		case 2:
			if (position >= 0 && position < mListItems2.size()) {
				thisItem = mListItems2.get(position);
			}
			break;
		case 3:
			if (position >= 0 && position < mListItems3.size()) {
				thisItem = mListItems3.get(position);
			}
			break;
		case 4:
			if (position >= 0 && position < mListItems4.size()) {
				thisItem = mListItems4.get(position);
			}
			break;
		default:
			return;
		}

		if (thisItem != null) {
			if (pref.getBoolean("BK_" + thisItem.getItemId(), false)) {
				// ブックマークの場合
				// → 未ブックマークに変更
				pref.edit().putBoolean("BK_" + thisItem.getItemId(), false)
						.commit();
				deleteBookmark(thisItem);
			} else {
				// 未ブックマークの場合
				// → ブックマークに変更
				pref.edit().putBoolean("BK_" + thisItem.getItemId(), true)
						.commit();
				addBookmark(thisItem);
			}
		}
	}

	/**
	 * Appends to the favourites list and writes the whole list to its file.
	 */
	public void addBookmark(Item item) {
		mListItems3.add(item);
		FileMng.Save(this, mListItems3, "mListItems3.dat");

		// When the favourites tab is shown, its adapter is wrapped in a new in-feed adapter so the
		// ad layout is rebuilt for the new length; on other tabs only the views are invalidated.
		if (mRequestKey == 3) {
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter3,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
		}

		mListView.invalidateViews();
	}

	public void deleteBookmark(Item item) {
		// List.remove(Object) drops the first element that equals the item, so the match depends
		// on Item.equals.
		mListItems3.remove(item);
		FileMng.Save(this, mListItems3, "mListItems3.dat");

		if (mRequestKey == 3) {
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter3,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
		}

		mListView.invalidateViews();
	}

	private void addHistory(Item item) {
		// Once the history holds 30 entries, the oldest (last) entry is dropped by its position.
		// History therefore stays at 30 entries. The same item can appear more than once.
		if (mListItems4.size() >= COUNT_FOR_MAX_HISTORY) {
			mListItems4.remove(mListItems4.size() - 1);
			mListItems4.add(0, item);
		} else {
			mListItems4.add(0, item);
		}
		FileMng.Save(this, mListItems4, "mListItems4.dat");

		// Appends ",id" each time a story is opened. Starting from an empty value, opening ids 12
		// and then 7 stores ",12,7"; parseJson resets it after an update.
		pref.edit()
				.putString(
						"STORY_USE_COUNT_LIST",pref.getString("STORY_USE_COUNT_LIST","")
								+ ","
								+ item.getItemId()).commit();

		// Only the history tab needs a new in-feed adapter, because only its shown list changed
		// length.
		if (mRequestKey == 4) {
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter4,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
		}

		mListView.invalidateViews();
	}

	private void loadStatus() {
		// Replaces all five list references with the file contents; the adapters made before this
		// still hold the old lists until setupItemsAndGridView creates new ones.
		mListItemsAll = (ArrayList<Item>) FileMng.Load(this,"mListItemsAll.dat");
		mListItems1 = (ArrayList<Item>) FileMng.Load(this, "mListItems1.dat");
		mListItems2 = (ArrayList<Item>) FileMng.Load(this, "mListItems2.dat");
		mListItems3 = (ArrayList<Item>) FileMng.Load(this, "mListItems3.dat");
		mListItems4 = (ArrayList<Item>) FileMng.Load(this, "mListItems4.dat");
		mLoadingFlag = true;
	}

	private void saveCurrentDate() {
		Date date = new Date();
		// The zero-padded yyyy/MM/dd form is what checkDateForUpdate compares as text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		pref.edit()
				.putString(
						"LAST_UPDATE_DATETIME", sdf.format(date)).commit();
	}

	/**
	 * Returns true when no update date is stored or today's date string sorts after it. The
	 * fixed-width, zero-padded fields make text order match calendar order, for example month "09"
	 * sorts before "10". The same day gives false, so the server is asked at most once per day
	 * after a fully saved update.
	 */
	private boolean checkDateForUpdate() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String currentDate = sdf.format(date);
		String lastSaveDate = pref.getString("LAST_UPDATE_DATETIME", "");
		boolean ret;

		if (lastSaveDate.equals("")) {
			ret = true;
		} else {
			if (currentDate.compareTo(lastSaveDate) > 0) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Sends the POST asynchronously through HttpPostTask; the handler falls back to the saved
	 * lists when parsing fails as well as when the request fails.
	 */
	private void exec_post(String url, String token, String param) {
		HttpPostTask task = new HttpPostTask(url,
				new HttpPostHandler() {

					@Override
					public void onPostCompleted(String response) {
						try {
							// A non-numeric "number" or "use_count" field throws
							// NumberFormatException, which is handled the same way as malformed
							// JSON.
							parseJson(response);
						} catch (IOException e) {
							e.printStackTrace();
							onPostFailed(response);
						} catch (JSONException e) {
							e.printStackTrace();
							onPostFailed(response);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							onPostFailed(response);
						}

					}

					@Override
					public void onPostFailed(String response) {
						// Without new data the saved lists are shown, as on a start without network.
						// The date is not saved, so the next start tries again.
						loadStatus();
						setupItemsAndGridView();
						refreshGridView();
					}

				});
		task.addPostParam("request_code", token);
		task.addPostParam("use_id", param);
		task.execute();
	}

	/**
	 * Expects a JSON array of objects, each with string fields number, id, title, story, answer,
	 * time, use_count and new_flag. A missing field throws JSONException, and the error reaches
	 * onPostFailed through onPostCompleted.
	 */
	public void parseJson(String jsonResult) throws IOException, JSONException {

		JSONArray jsonArray = new JSONArray(jsonResult);
		for (int i = 0; i < jsonArray.length(); i++) {
			Item myItem = new Item();
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			myItem.setItemNumber(Integer.valueOf(jsonObject.getString("number")));
			myItem.setItemId(jsonObject.getString("id"));
			myItem.setItemTitle(jsonObject.getString("title"));
			myItem.setItemStory(jsonObject.getString("story"));
			myItem.setItemAnswer(jsonObject.getString("answer"));
			myItem.setItemTime(jsonObject.getString("time"));
			myItem.setItemUseCount(Integer.valueOf(jsonObject.getString("use_count")));
			// Only the exact value "Y" marks a story as new; any other value clears the flag.
			if (jsonObject.getString("new_flag").equals("Y")) {
				myItem.setNewFlag(true);
			} else {
				myItem.setNewFlag(false);
			}
			mListItemsAll.add(myItem);
		}

		// Copies each story into tab 1 unless an item with the same id is already there. For
		// example, ids a, b, a give a, b. Tab 2 gets the same treatment, limited to stories with a
		// use count above zero.
		for (int i = 0; i < mListItemsAll.size(); i++) {
			Item myItem = mListItemsAll.get(i);

			// 重複チェック
			Boolean dupeCheckFlag = true;
			for (int j = 0; j < mListItems1.size(); j++) {
				Item checkItem = mListItems1.get(j);
				if (myItem.getItemId().equals(checkItem.getItemId())) {
					dupeCheckFlag = false;
					break;
				}
			}
			if (dupeCheckFlag) {
				mListItems1.add(myItem);
			}

			dupeCheckFlag = true;
			if (myItem.getItemUseCount() > 0) {
				for (int j = 0; j < mListItems2.size(); j++) {
					Item checkItem = mListItems2.get(j);
					if (myItem.getItemId().equals(checkItem.getItemId())) {
						dupeCheckFlag = false;
						break;
					}
				}
				if (dupeCheckFlag) {
					mListItems2.add(myItem);
				}
			}
		}

		// The popular tab's order comes from ItemComparator; tab 1 keeps the server order.
		if (mListItems2.size() > 0) {
			Collections.sort(mListItems2, new ItemComparator());
		}

				boolean saveFlagAll = false;
				boolean saveFlag1 = false;
				boolean saveFlag2 = false;
		// 3回セーブを試す
		for (int saveCount = 0; saveCount < COUNT_FOR_MAX_SAVE_CHALLENGE; saveCount++) {
			if (saveFlagAll == false) {
				if (FileMng.Save(this, mListItemsAll,
						"mListItemsAll.dat")) {
					saveFlagAll = true;
				}
			}
			if (saveFlag1 == false) {
				if (FileMng.Save(this, mListItems1,
						"mListItems1.dat")) {
					saveFlag1 = true;
				}
			}
			if (saveFlag2 == false) {
				if (FileMng.Save(this, mListItems2,
						"mListItems2.dat")) {
					saveFlag2 = true;
				}
			}
			if (saveFlagAll && saveFlag1 && saveFlag2) {
				saveCurrentDate();
				break;
			}
		}

		// StoryCheckList初期化
		pref.edit().putString("STORY_USE_COUNT_LIST", "")
				.commit();

		// The tab may have been switched while the request ran, so the shown tab is rebuilt.
		refreshGridView();
	}

	/**
	 * Tab buttons carry tags "1" to "4" as strings. Tapping the active tab skips the header and
	 * icon changes and only scrolls to the top.
	 */
	public void buttonClick1(View v) {
		if (Integer.parseInt((String) v.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
			TextView headerText = (TextView) findViewById(R.id.headerTextView);
			switch (Integer.parseInt((String) v.getTag())) {
			case 1:
				headerText.setText(R.string.header_menu1);
				ImageButton thisButton1 = (ImageButton) findViewById(R.id.menu1);
				thisButton1.setImageDrawable(getResources().getDrawable(R.drawable.menu1_on));
				mRequestKey = 1;
				// Each tab shows the first child of the ad flipper.
				mAdViewFlipper.setDisplayedChild(0);
				break;
			case 2:
				headerText.setText(R.string.header_menu2);
				ImageButton thisButton2 = (ImageButton) findViewById(R.id.menu2);
				thisButton2.setImageDrawable(getResources().getDrawable(R.drawable.menu2_on));
				mRequestKey = 2;
				mAdViewFlipper.setDisplayedChild(0);
				break;
			case 3:
				headerText.setText(R.string.header_menu3);
				ImageButton thisButton3 = (ImageButton) findViewById(R.id.menu3);
				thisButton3.setImageDrawable(getResources().getDrawable(R.drawable.menu3_on));
				mRequestKey = 3;
				mAdViewFlipper.setDisplayedChild(0);
				break;
			case 4:
				headerText.setText(R.string.header_menu4);
				ImageButton thisButton4 = (ImageButton) findViewById(R.id.menu4);
				thisButton4.setImageDrawable(getResources().getDrawable(R.drawable.menu4_on));
				mRequestKey = 4;
				mAdViewFlipper.setDisplayedChild(0);
				break;
			}

			// Switches the previous tab's icon back to its off image, then makes the tapped button
			// the new mLastButton.
			switch (Integer.parseInt((String) mLastButton.getTag())) {
			case 1:
				mLastButton.setImageDrawable(getResources().getDrawable(R.drawable.menu1));
				mLastButton = (ImageButton) v;
				break;
			case 2:
				mLastButton.setImageDrawable(getResources().getDrawable(R.drawable.menu2));
				mLastButton = (ImageButton) v;
				break;
			case 3:
				mLastButton.setImageDrawable(getResources().getDrawable(R.drawable.menu3));
				mLastButton = (ImageButton) v;
				break;
			case 4:
				mLastButton.setImageDrawable(getResources().getDrawable(R.drawable.menu4));
				mLastButton = (ImageButton) v;
				break;
			}

			// Installs the adapter for the new mRequestKey.
			refreshGridView();
		}

		// Scrolls to the first row only when the tab's list is not empty.
		mGridViewFlipper.setDisplayedChild(0);
		
		switch (Integer.parseInt((String) v.getTag())) {
		case 1:
			if (mListItems1.size() > 0) {
				mListView.setSelection(0);
			}
			break;
		case 2:
			if (mListItems2.size() > 0) {
				mListView.setSelection(0);
			}
			break;
		case 3:
			if (mListItems3.size() > 0) {
				mListView.setSelection(0);
			}
			break;
		case 4:
			if (mListItems4.size() > 0) {
				mListView.setSelection(0);
			}
			break;
		}
	}

	/**
	 * Tag "5" opens the developer's page in the store in a new task; tag "6" shows the
	 * interstitial again. Other tags do nothing.
	 */
	public void buttonClick2(View v) {
		switch (Integer.parseInt((String) v.getTag())) {
		case 5:
			Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case 6:
			interstitial.showIntersitialAd();
			break;
		}
	}

	/**
	 * Wraps the current tab's adapter in a new in-feed adapter and stores it in
	 * nativeInfeedAdapter, so row clicks map positions through the adapter that is actually shown.
	 */
	private void refreshGridView() {
		switch (mRequestKey) {
		case 1:
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter1,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
			break;
		case 2:
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter2,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
			break;
		case 3:
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter3,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
			break;
		case 4:
			nativeInfeedAdapter = ImobileSdkAd.createNativeInfeedAdapter(
					MainActivity.this, "YOUR_INLINE_SPOT_ID", mAdapter4,
					R.layout.item_list_row);

			mListView.setAdapter(nativeInfeedAdapter);
			break;
		}

		mListView.invalidateViews();
	}

	/**
	 * ネットワークに接続可能かどうかを返す メソッド
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 接続可能の場合はTrue
	 */
	public static boolean isConnected(Context context) {
		// A null active network means no connection at all, which returns false without calling
		// isConnected.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo(); // 接続状態を取得

		return (ni != null ? cm.getActiveNetworkInfo().isConnected() : false);
	}

	@Override
	protected void onDestroy() {
		// Releases the ad SDK before the activity is torn down.
		ImobileSdkAd.activityDestory();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops ad loading while the screen is not in the foreground; onResume restarts it.
		ImobileSdkAd.stopAll();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImobileSdkAd.startAll();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a back key press is intercepted; key releases and all other keys go to the default
		// handling.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				FragmentManager manager = getSupportFragmentManager();
				// Returning true after showing the dialog stops the default back action from
				// finishing the activity; the dialog's yes button finishes it instead.
				MainFragmentDialog dialog = new MainFragmentDialog();
				dialog.show(manager, "dialog");

				return true;
			}
			break;
		case KeyEvent.ACTION_UP:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Static, so that the fragment manager can create it again, e.g. after a rotation. Its
	 * buttons act on the activity it is shown in.
	 */
	public static class MainFragmentDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The inflated ad layout is set as the dialog's content view below the message.
			View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_ad, null, false);

			// The title asks for confirmation and the message asks whether to quit the app; the
			// buttons are yes, recommended and no.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");
			builder.setMessage("アプリを終了しますか？");

			builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Closes the hosting activity, which is the only way the back key leaves this
					// screen.
					getActivity().finish();
				}
			});

			// The cast means the recommended button only works when the dialog is shown from
			// MainActivity.
			builder.setNeutralButton("おすすめ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					((MainActivity) getActivity()).interstitial.showIntersitialAd();
				}
			});

			// The dialog closes on its own when a button is pressed, so an empty listener is
			// enough for the no button.
			builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setView(v);

			return builder.create();
		}
	}

	/**
	 * Receives the interstitial's delivery result; every status falls to the default branch and
	 * nothing is done.
	 */
	private final class InterstitialCallback implements
			FluctInterstitial.FluctInterstitialCallback {

		@Override
		public void onReceiveAdInfo(int status) {
			// 配信結果は特に処理しない
			switch (status) {
			default:
				break;
			}

		}

	}
}
