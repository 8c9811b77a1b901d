package com.talsania.zotto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.talsania.zotto.R;
import com.talsania.zotto.adapter.RankingItemListAdapter;
import com.talsania.zotto.format.Item;
import com.talsania.zotto.utility.FileMng;

import example.stories.StoriesServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final List<String> ALL = Arrays.asList("窓の外", "かくれんぼ", "旅行の写真", "古い鏡", "足音", "AD");
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPref = mContext.getSharedPreferences("COM_TALSANIA_KOWAI", Context.MODE_PRIVATE);
	private StoriesServer mServer;
	private ActivityController<MainActivity> mController;

	@Before
	public void setUp() throws Exception {
		// the update request runs at once, and its answer is handled when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		mServer = new StoriesServer("stubs/stories.json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private MainActivity start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		return mController.get();
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	private static View row(MainActivity activity, int position) {
		ListView list = list(activity);
		return list.getAdapter().getView(position, null, list);
	}

	// the titles of the rows of the shown tab; an ad row is "AD"
	private static List<String> rows(MainActivity activity) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			TextView title = (TextView) row(activity, i).findViewById(R.id.txtTitle);
			titles.add(title == null ? "AD" : title.getText().toString());
		}
		return titles;
	}

	private static List<String> rows(MainActivity activity, int tab) {
		activity.findViewById(tab).performClick();
		return rows(activity);
	}

	private static int image(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Intent open(MainActivity activity, int position) {
		list(activity).performItemClick(null, position, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String today() {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	private List<Item> saved(String fileName) {
		return (List<Item>) FileMng.Load(mContext, fileName);
	}

	// the daily update
	@Test
	public void firstStartOfTheDayFillsAllAndRankingSavesThemAndRecordsTheDate() {
		MainActivity activity = start();

		assertEquals(ALL, rows(activity));
		assertEquals(View.VISIBLE, row(activity, 3).findViewById(R.id.latest).getVisibility());
		assertEquals(View.INVISIBLE, row(activity, 2).findViewById(R.id.latest).getVisibility());
		assertEquals(Arrays.asList("1位 旅行の写真", "2位 窓の外", "3位 古い鏡"), rows(activity, R.id.menu2));
		assertEquals(6, saved("mListItems1.dat").size());
		assertEquals(3, saved("mListItems2.dat").size());
		assertEquals(today(), mPref.getString("LAST_UPDATE_DATETIME", ""));
	}

	@Test
	public void idsOpenedSinceTheLastUpdateAreSentAndCleared() {
		mPref.edit().putString("STORY_USE_COUNT_LIST", ",S002,,S002,NOPE").commit();

		MainActivity activity = start();

		assertEquals(Arrays.asList("1位 旅行の写真", "2位 窓の外", "3位 かくれんぼ", "4位 古い鏡"),
				rows(activity, R.id.menu2));
		assertEquals("", mPref.getString("STORY_USE_COUNT_LIST", null));
	}

	@Test
	public void anEarlierDateIsDueForAnUpdateAndKeepsBookmarksAndHistory() {
		MainActivity first = start();
		open(first, 0);
		row(first, 1).findViewById(R.id.bookmark).performClick();
		mPref.edit().putString("LAST_UPDATE_DATETIME", "2000/01/01").commit();

		MainActivity activity = start();
		row(activity, 2).findViewById(R.id.bookmark).performClick();

		assertEquals(ALL, rows(activity, R.id.menu1));
		assertEquals(today(), mPref.getString("LAST_UPDATE_DATETIME", ""));
		assertEquals(Arrays.asList("かくれんぼ", "旅行の写真"), rows(activity, R.id.menu3));
		assertEquals(Arrays.asList("窓の外"), rows(activity, R.id.menu4));
	}

	@Test
	public void aFailedRequestSavesNothingAndTheNextStartTriesAgain() throws Exception {
		mServer.stop();

		assertEquals(new ArrayList<String>(), rows(start()));
		assertEquals("", mPref.getString("LAST_UPDATE_DATETIME", ""));
		assertFalse(mContext.getFileStreamPath("mListItems1.dat").exists());

		setUp();
		assertEquals(ALL, rows(start()));
	}

	@Test
	public void withoutAnswerOrWithABrokenOneTheSavedListsAreShown() throws Exception {
		start();
		mServer.stop();
		File broken = File.createTempFile("stories", ".json");
		for (String answer : Arrays.asList(null, "[{'id':'X'}]", "[{'id':'X','number':'x'}]")) {
			mPref.edit().putString("LAST_UPDATE_DATETIME", "2000/01/01").commit();
			if (answer != null) {
				Files.write(broken.toPath(), answer.getBytes("UTF-8"));
				mServer = new StoriesServer(broken.getPath());
				System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
			}

			assertEquals(ALL, rows(start()));
			assertEquals("2000/01/01", mPref.getString("LAST_UPDATE_DATETIME", ""));
			mServer.stop();
		}
	}

	@Test
	public void anUpdateArrivingAfterATabSwitchFillsTheChosenTab() {
		List<Runnable> requests = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		MainActivity activity = start();
		activity.findViewById(R.id.menu2).performClick();

		requests.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("1位 旅行の写真", "2位 窓の外", "3位 古い鏡"), rows(activity));
		assertEquals("旅行の写真", ((Item) open(activity, 0).getSerializableExtra("SPECIFIED_ITEM")).getItemTitle());
	}

	@Test
	public void duplicateIdsAreKeptOnceAndAMissingFieldStopsTheParseBeforeAnySave() throws Exception {
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = start();
		String story = "{'number':'1','id':'A','title':'T','story':'s','answer':'a','time':'t','use_count':'2','new_flag':'Y'}";

		try {
			activity.parseJson("[" + story.replace(",'new_flag':'Y'", "") + "]");
			fail();
		} catch (JSONException expected) {
		}
		assertFalse(mContext.getFileStreamPath("mListItemsAll.dat").exists());
		assertEquals("", mPref.getString("LAST_UPDATE_DATETIME", ""));

		activity.parseJson("[" + story + "," + story + "]");
		assertEquals(Arrays.asList("T"), rows(activity));
		assertEquals(Arrays.asList("1位 T"), rows(activity, R.id.menu2));
	}

	// a second start on the same day, or offline: the five lists come back from their files
	@Test
	public void aSecondStartOnTheSameDayShowsTheSavedLists() {
		MainActivity first = start();
		open(first, 0);
		row(first, 1).findViewById(R.id.bookmark).performClick();
		mServer.stop();

		MainActivity second = start();

		assertEquals(ALL, rows(second));
		assertEquals(Arrays.asList("かくれんぼ"), rows(second, R.id.menu3));
		assertEquals(Arrays.asList("窓の外"), rows(second, R.id.menu4));
	}

	@Test
	public void withoutNetworkTheSavedListsAreShownWithAToast() {
		start();
		mPref.edit().putString("LAST_UPDATE_DATETIME", "2000/01/01").commit();
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		MainActivity activity = start();

		assertEquals(ALL, rows(activity));
		assertEquals("ネットワークに接続できません。接続状況を確認して再起動してください", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsSwitchTheHeaderTheTabImagesAndTheList() {
		MainActivity activity = start();
		TextView header = (TextView) activity.findViewById(R.id.headerTextView);
		View tabs = activity.getWindow().getDecorView();

		assertEquals(new ArrayList<String>(), rows(activity, R.id.menu3));
		assertEquals("お気に入り", header.getText().toString());
		assertEquals(R.drawable.menu3_on, image(tabs, R.id.menu3));
		assertEquals(R.drawable.menu1, image(tabs, R.id.menu1));

		assertEquals(ALL, rows(activity, R.id.menu1));
		assertEquals("全部", header.getText().toString());
		assertEquals(R.drawable.menu3, image(tabs, R.id.menu3));

		list(activity).setSelection(4);
		activity.findViewById(R.id.menu1).performClick();
		assertEquals(0, list(activity).getSelectedItemPosition());
	}

	@Test
	public void openingAStoryMarksItReadAddsItToHistoryAndShowsIt() {
		MainActivity main = start();
		assertEquals(R.drawable.check_off, image(row(main, 2), R.id.check));

		Intent intent = open(main, 2);

		assertNull(((ImageView) row(main, 2).findViewById(R.id.check)).getDrawable());
		assertEquals(",S003", mPref.getString("STORY_USE_COUNT_LIST", ""));
		assertEquals(Arrays.asList("旅行の写真"), rows(main, R.id.menu4));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertEquals("旅行の写真", ((TextView) detail.findViewById(R.id.headerTextView)).getText().toString());
		String text = ((TextView) detail.findViewById(R.id.detailTextView)).getText().toString();
		assertTrue(text.startsWith("一人旅の写真"));
		assertTrue(text.endsWith("【解説】\n一人暮らしの自分の寝顔を撮れる者はいない。女は旅先からずっとついて来て、今もこの部屋にいる。\n"));
	}

	@Test
	public void historyKeepsTheNewestThirty() {
		MainActivity activity = start();
		open(activity, 0);
		for (int i = 0; i < 28; i++) {
			open(activity, 1);
		}
		open(activity, 0);
		open(activity, 2);

		List<String> history = rows(activity, R.id.menu4);

		assertEquals(30, history.size());
		assertEquals(Arrays.asList("旅行の写真", "窓の外", "かくれんぼ"), history.subList(0, 3));
		assertEquals("かくれんぼ", history.get(29));
		assertEquals(30, saved("mListItems4.dat").size());
	}

	@Test
	public void theListBookmarkIconTogglesTheBookmark() {
		MainActivity activity = start();
		assertEquals(R.drawable.book_off, image(row(activity, 1), R.id.bookmark));

		row(activity, 1).findViewById(R.id.bookmark).performClick();

		assertEquals(R.drawable.book_on, image(row(activity, 1), R.id.bookmark));
		assertEquals("S002", saved("mListItems3.dat").get(0).getItemId());
		assertEquals(Arrays.asList("かくれんぼ"), rows(activity, R.id.menu3));

		row(activity, 0).findViewById(R.id.bookmark).performClick();

		assertEquals(new ArrayList<String>(), rows(activity));
		assertEquals(0, saved("mListItems3.dat").size());
	}

	@Test
	public void aBookmarkViewWithoutTagOrOutsideTheListChangesNothing() {
		MainActivity activity = start();
		View outside = new View(activity);
		outside.setTag(ALL.size());

		activity.buttonClickBookmark(new View(activity));
		activity.buttonClickBookmark(outside);

		assertEquals(new ArrayList<String>(), rows(activity, R.id.menu3));
		assertFalse(mContext.getFileStreamPath("mListItems3.dat").exists());
	}

	// the bookmark button of the story screen, applied back on the list
	private List<String> bookmarkOnStoryScreen(MainActivity main, int position, int taps) {
		Intent intent = open(main, position);
		mController.pause().stop();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		ImageView bookmark = (ImageView) detail.findViewById(R.id.bookmark);
		boolean on = mPref.getBoolean("BK_" + ((Item) intent.getSerializableExtra("SPECIFIED_ITEM")).getItemId(), false);
		for (int i = 0; i < taps; i++) {
			bookmark.performClick();
			on = !on;
			assertEquals(on ? R.drawable.book_on : R.drawable.book_off, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
		}
		mController.restart().resume();
		return rows(main, R.id.menu3);
	}

	@Test
	public void aBookmarkSetOnTheStoryScreenJoinsTheBookmarkTab() {
		MainActivity main = start();

		assertEquals(Arrays.asList("古い鏡"), bookmarkOnStoryScreen(main, 3, 1));
		assertEquals("S004", saved("mListItems3.dat").get(0).getItemId());
	}

	@Test
	public void aBookmarkRemovedOnTheStoryScreenLeavesItAndAgreeingFlagsChangeNothing() {
		MainActivity main = start();
		row(main, 3).findViewById(R.id.bookmark).performClick();

		assertEquals(Arrays.asList("古い鏡"), bookmarkOnStoryScreen(main, 3, 2));
		assertEquals(new ArrayList<String>(), bookmarkOnStoryScreen(main, 0, 1));
	}

	@Test
	public void theBackButtonAndTheBackKeyAfterTheAdCloseTheStoryScreen() {
		Intent intent = open(start(), 0);
		DetailActivity byButton = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		DetailActivity byKey = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();

		// the back button stands first in the row of the title
		((ViewGroup) byButton.findViewById(R.id.headerTextView).getParent()).getChildAt(0).performClick();
		byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(byButton.isFinishing());
		assertTrue(byKey.isFinishing());
	}

	private AlertDialog exitDialog(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリを終了しますか？", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theExitDialogClosesTheAppShowsTheAdOrJustCloses() {
		MainActivity activity = start();

		AlertDialog dialog = exitDialog(activity);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		ShadowLog.clear();
		click(exitDialog(activity), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, ShadowLog.getLogsForTag("FluctInterstitial").size());
		assertFalse(activity.isFinishing());

		click(exitDialog(activity), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theExitDialogComesBackAfterARotation() {
		exitDialog(start());

		mController.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(mController.get().isFinishing());
	}

	@Test
	public void theFooterButtonsOpenTheDeveloperPageAndShowTheAd() {
		MainActivity activity = start();
		View footer = activity.getWindow().getDecorView();

		footer.findViewWithTag("5").performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Sample+Developer", intent.getDataString());

		ShadowLog.clear();
		footer.findViewWithTag("6").performClick();
		assertEquals(1, ShadowLog.getLogsForTag("FluctInterstitial").size());
	}

	@Test
	public void theRatingPromptShowsWhenDueAndNeverAfterNeverAsk() {
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		mPref.edit().putLong("RATE_FIRST_START", System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS)
				.putInt("RATE_START_COUNT", 8).commit();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		click(prompt, AlertDialog.BUTTON_NEGATIVE);

		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// ad rows, in the list and in the ranking
	@Test
	public void anAdRowLoadsTheAdPageOverHttpsAndOpensOtherLinksInTheBrowser() {
		MainActivity activity = start();
		Item ad = new Item();
		ad.setItemId("ADXXXX");
		View ranked = new RankingItemListAdapter(activity, new ArrayList<Item>(Arrays.asList(ad))).getView(0, null, list(activity));

		for (WebView view : Arrays.asList((WebView) row(activity, ALL.indexOf("AD")), (WebView) ranked)) {
			assertEquals("https://adserver.example/com.talsania.zotto/adview.php", shadowOf(view).getLastLoadedUrl());
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://adserver.example/next.php");
			assertEquals("https://adserver.example/next.php", shadowOf(view).getLastLoadedUrl());
			assertNull(shadowOf(activity).getNextStartedActivity());

			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://adserver.example/next.php");
			assertEquals("http://adserver.example/next.php", shadowOf(activity).getNextStartedActivity().getDataString());

			// a link that no installed app takes is dropped
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "nothing:here");
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}
}
