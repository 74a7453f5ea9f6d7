/*
 * Writes plugin log lines under one fixed tag, joining several message parts with commas. Debug
 * output goes through the info path only while mDebugLog is true.
 */
package com.renralia.purchase;

import android.util.Log;

public class PurchaseLogger {

	/**
	 * While this constant is false, every logDebug call writes nothing.
	 */
	private static final boolean mDebugLog = false;
	private static final String mDebugTag = "PurchasePlugin - 9.1.0";

	public static void logInfo(String... messages) {
		if (messages == null || messages.length == 0) {
			Log.i(mDebugTag, null);
		} else if (messages.length == 1) {
			Log.i(mDebugTag, messages[0]);
		} else {
			Log.i(mDebugTag, createMessage(messages));
		}
	}

	public static void logError(String... messages) {
		if (messages == null || messages.length == 0) {
			Log.e(mDebugTag, null);
		} else if (messages.length == 1) {
			Log.e(mDebugTag, messages[0]);
		} else {
			Log.e(mDebugTag, createMessage(messages));
		}
	}

	public static void logDebug(String... messages) {
		if (mDebugLog) {
			PurchaseLogger.logInfo(messages);
		}
	}

	private static String createMessage(String... messages) {
		if (messages == null || messages.length == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		int i = 0;
		for (String element : messages) {
			// The counter puts the separator before every part but the first, so
			// ("PURCHASE_ERROR", "read") becomes "PURCHASE_ERROR, read".
			if (i++ != 0) {
				builder.append(", ");
			}
			builder.append(element);
		}
		return builder.toString();
	}
}
