package com.talsania.zotto.utility;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * パラメータをフォーム形式でPOSTし、結果をUIスレッドでハンドラに返す
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {
	private final String mUrl;
	private final HttpPostHandler mHandler;
	private final Uri.Builder mParams = new Uri.Builder();
	private String mError = null;

	public HttpPostTask(String url, HttpPostHandler handler) {
		mUrl = url;
		mHandler = handler;
	}

	public void addPostParam(String name, String value) {
		mParams.appendQueryParameter(name, value);
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(mParams.build().getEncodedQuery().getBytes("UTF-8"));
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				mError = "HTTP " + conn.getResponseCode();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			mError = e.toString();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			mHandler.onPostCompleted(result);
		} else {
			mHandler.onPostFailed(mError);
		}
	}
}
