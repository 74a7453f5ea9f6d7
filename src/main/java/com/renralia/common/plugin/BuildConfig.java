package com.renralia.common.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
