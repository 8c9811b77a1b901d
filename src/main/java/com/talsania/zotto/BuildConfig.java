package com.talsania.zotto;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
