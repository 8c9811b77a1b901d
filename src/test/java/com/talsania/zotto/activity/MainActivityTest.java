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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.talsania.zotto.R;
import com.talsania.zotto.format.Item;
import com.talsania.zotto.utility.FileMng;

import example.stories.StoriesServer;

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

	private static String today() {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	private List<Item> saved(String fileName) {
		return (List<Item>) FileMng.Load(mContext, fileName);
	}

	// job 1: the daily update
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
}
