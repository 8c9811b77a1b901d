package com.talsania.zotto.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

/**
 * 初回起動から一定の日数と起動回数を超えたら、アプリの評価をお願いするダイアログを出す
 */
public class RateThisApp {
	private static final String KEY_FIRST_START = "RATE_FIRST_START";
	private static final String KEY_START_COUNT = "RATE_START_COUNT";
	private static final String KEY_NEVER = "RATE_NEVER";
	private static final int DAYS_UNTIL_PROMPT = 7;
	private static final int STARTS_UNTIL_PROMPT = 10;

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("COM_TALSANIA_KOWAI", Context.MODE_PRIVATE);
	}

	/**
	 * 初回起動日時を記録し、起動回数を数える
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor editor = pref.edit();
		if (pref.getLong(KEY_FIRST_START, 0) == 0) {
			editor.putLong(KEY_FIRST_START, System.currentTimeMillis());
		}
		editor.putInt(KEY_START_COUNT, pref.getInt(KEY_START_COUNT, 0) + 1).commit();
	}

	public static void showRateDialogIfNeeded(final Context context) {
		final SharedPreferences pref = getPref(context);
		long days = (System.currentTimeMillis() - pref.getLong(KEY_FIRST_START, 0)) / DateUtils.DAY_IN_MILLIS;
		if (pref.getBoolean(KEY_NEVER, false) || days < DAYS_UNTIL_PROMPT
				|| pref.getInt(KEY_START_COUNT, 0) < STARTS_UNTIL_PROMPT) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("アプリの評価");
		builder.setMessage("このアプリを気に入っていただけましたら、評価をお願いします。");
		builder.setPositiveButton("評価する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pref.edit().putBoolean(KEY_NEVER, true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		// 後で: 数え直してからもう一度聞く
		builder.setNeutralButton("後で", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pref.edit().remove(KEY_FIRST_START).remove(KEY_START_COUNT).commit();
			}
		});
		builder.setNegativeButton("今後表示しない", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pref.edit().putBoolean(KEY_NEVER, true).commit();
			}
		});
		builder.show();
	}
}
