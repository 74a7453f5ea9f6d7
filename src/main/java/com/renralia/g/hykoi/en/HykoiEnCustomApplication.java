/*
 * Application entry point with multidex support that calls UnityBridge.setupWithoutToken once when
 * the process starts.
 */
package com.renralia.g.hykoi.en;

import androidx.multidex.MultiDexApplication;

import io.repro.android.UnityBridge;

public class HykoiEnCustomApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		UnityBridge.setupWithoutToken(this);
	}
}
