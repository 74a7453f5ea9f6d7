package com.renralia.vcode;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The activity the game runs in.
 */
public class ActivityUtility {

    /**
     * Read on each call, so it follows whichever activity UnityPlayer last stored.
     */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
