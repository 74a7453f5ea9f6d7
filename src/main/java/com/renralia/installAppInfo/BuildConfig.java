package com.renralia.installAppInfo;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
