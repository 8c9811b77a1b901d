package com.talsania.zotto.utility;

/**
 * HttpPostTaskの結果をUIスレッドで受け取る
 */
public interface HttpPostHandler {
	void onPostCompleted(String response);

	void onPostFailed(String response);
}
