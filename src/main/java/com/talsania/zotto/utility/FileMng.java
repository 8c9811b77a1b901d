package com.talsania.zotto.utility;

import android.content.Context;

import com.talsania.zotto.format.Item;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * リストをアプリ専用ファイルに保存・読込する
 */
public class FileMng {

	/**
	 * @return 保存できた場合はtrue
	 */
	public static boolean Save(Context context, ArrayList<Item> list, String fileName) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeObject(list);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * @return 読み込んだリスト。ファイルがまだ無い場合は空のリスト
	 */
	public static Object Load(Context context, String fileName) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new ArrayList<Item>();
		}
	}
}
