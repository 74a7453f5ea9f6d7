/*
 * Collects, in log order, the "Unity"-tagged entries that ShadowLog recorded, returning a new list
 * on each call so that tests can compare what the plug-ins sent.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the game received through UnityPlayer.UnitySendMessage, as "Object.Method message". */
public final class UnityLog {
    private UnityLog() {
    }

    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Only entries with that tag are kept; with none, the list is empty.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
