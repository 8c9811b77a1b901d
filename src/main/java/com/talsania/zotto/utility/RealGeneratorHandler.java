package com.talsania.zotto.utility;

/**
 * RealGeneratorの結果をUIスレッドで受け取る
 */
public interface RealGeneratorHandler {
	void onPostCompleted(String response);

	void onPostFailed(String response);
}
