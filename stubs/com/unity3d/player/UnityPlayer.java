// Stand-in for the Unity engine's UnityPlayer, which is not served: it holds the activity the game
// runs in and logs each message the plug-ins send to the game's scripts (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        // This only logs, while Unity passes the message to the game object.
        Log.i("Unity", object + "." + method + " " + message);
    }
}
