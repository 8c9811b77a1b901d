package com.talsania.zotto.format;

import java.io.Serializable;

/**
 * 話1件。リストのファイル保存と画面間の受け渡しのためSerializable
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mItemNumber;
	private String mItemId;
	private String mItemTitle;
	private String mItemStory;
	private String mItemAnswer;
	private String mItemTime;
	private int mItemUseCount;
	private boolean mNewFlag;

	public void setItemNumber(int itemNumber) {
		mItemNumber = itemNumber;
	}

	public String getItemId() {
		return mItemId;
	}

	public void setItemId(String itemId) {
		mItemId = itemId;
	}

	public String getItemTitle() {
		return mItemTitle;
	}

	public void setItemTitle(String itemTitle) {
		mItemTitle = itemTitle;
	}

	public String getItemStory() {
		return mItemStory;
	}

	public void setItemStory(String itemStory) {
		mItemStory = itemStory;
	}

	public String getItemAnswer() {
		return mItemAnswer;
	}

	public void setItemAnswer(String itemAnswer) {
		mItemAnswer = itemAnswer;
	}

	public void setItemTime(String itemTime) {
		mItemTime = itemTime;
	}

	public int getItemUseCount() {
		return mItemUseCount;
	}

	public void setItemUseCount(int itemUseCount) {
		mItemUseCount = itemUseCount;
	}

	public boolean getNewFlag() {
		return mNewFlag;
	}

	public void setNewFlag(boolean newFlag) {
		mNewFlag = newFlag;
	}

	// 同じidなら同じ話。ファイルから読み戻したリスト同士でもブックマークを外せるように
	@Override
	public boolean equals(Object o) {
		return o instanceof Item && mItemId != null && mItemId.equals(((Item) o).mItemId);
	}

	@Override
	public int hashCode() {
		return mItemId == null ? 0 : mItemId.hashCode();
	}
}
