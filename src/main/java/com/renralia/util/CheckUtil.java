package com.renralia.util;

import android.app.Activity;

/**
 * 値・状態のチェック
 */
public class CheckUtil {

    /**
     * True for null or zero length only; a string of spaces is not empty.
     */
    public static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * True when there is no activity, or it is finishing or destroyed.
     */
    public static boolean isDeadActivity(Activity activity) {
        return (activity == null || activity.isFinishing() || activity.isDestroyed());
    }
}
