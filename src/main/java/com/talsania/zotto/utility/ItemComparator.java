package com.talsania.zotto.utility;

import com.talsania.zotto.format.Item;

import java.util.Comparator;

/**
 * ランキング用。使用回数の多い順
 */
public class ItemComparator implements Comparator<Item> {

	@Override
	public int compare(Item lhs, Item rhs) {
		return rhs.getItemUseCount() - lhs.getItemUseCount();
	}
}
