/*
 * Reports to Unity how the app was opened from a push notification, and forwards deep links.
 * Extras "notification" and "reserve_id" are read in onCreate and again in onResume, and a
 * non-empty reserve id arms inactiveSendFlag. When the window gains focus, sendPushAchievement
 * sends one log tagged with runningFlag: "1" for a cold start, "2" after onRestart, and "3" once
 * the app has had focus. onPause clears the extras so the same push is not reported twice.
 */
package com.renralia.g.hykoi_en;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.renralia.installAppInfo.util.JSONObjectWrapper;
import com.renralia.vcode.fcm.VCRegisterNotificationChannel;

public class PortalUnityActivity extends UnityPlayerActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VCRegisterNotificationChannel vcRegisterNotificationChannel = new VCRegisterNotificationChannel();
        String channel_id = "general_1";
        String channel_name = "News from the app";
        // Registers the "general_1" channel on every create before any push extras are read.
        vcRegisterNotificationChannel.create(this,channel_id,channel_name,NotificationManager.IMPORTANCE_DEFAULT);

        currentNotification = getIntent().getBooleanExtra("notification", false);

        currentReserveId = getIntent().getStringExtra("reserve_id");
        if (currentReserveId == null) currentReserveId = "";

        // A reserve id means the app was opened from a push notification
        if (!currentReserveId.isEmpty())
            inactiveSendFlag = true;

        // Stays true until the first qualifying onPause, so an onRestart before then does not
        // count as a background open.
        firstOnCreateFlag = true;
    }

    public void onStart() {
        super.onStart();
        Uri data = getIntent().getData();
        // isHierarchical rules out opaque URIs, those with no "//" after the scheme, so only
        // path-style links reach Unity.
        if (data != null && data.isHierarchical()) {
            UnityPlayer.UnitySendMessage("DeepLink", "Receive", getIntent().getDataString());
            // Sent once: a later onStart with the same intent does not send it again.
            getIntent().setData(null);
        }
    }


    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the later getIntent calls in onStart and onResume see
        // the new link and push extras.
        setIntent(intent);
    }

    public void onPause() {
        super.onPause();
        // Clear the push extras unless a reserved push is still pending on Android O or later
        if (currentReserveId.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = getIntent();
            intent.putExtra("notification", false);
            intent.putExtra("reserve_id", "");
            // Re-stores the same intent with its overwritten extras, so onResume reads false and
            // "" from it.
            onNewIntent(intent);
            currentNotification = false;
            currentReserveId = "";
            firstOnCreateFlag = false;
        }
    }

    public void onRestart() {
        super.onRestart();
        if (!firstOnCreateFlag) {
            runningFlag = PUSH_OPEN_KEY_BACK;
        }
    }

    public void onResume() {
        super.onResume();

        // Re-reading here catches extras delivered through onNewIntent while the activity already
        // existed, which onCreate never sees.
        currentNotification = getIntent().getBooleanExtra("notification", false);

        currentReserveId = getIntent().getStringExtra("reserve_id");
        if (currentReserveId == null) currentReserveId = "";

        if (!currentReserveId.isEmpty())
            inactiveSendFlag = true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Sent before runningFlag becomes "3" so the log carries the state the push found. For
            // example, on a cold start from a push it reports "1".
            sendPushAchievement();
            runningFlag = PUSH_OPEN_KEY_ACTIVE;
        }
    }

    /**
     * Sends the push open log to Unity once per opened notification.
     */
    protected void sendPushAchievement() {

        // Armed only by a non-empty reserve id, and cleared before sending, so repeated focus
        // changes send at most one log per push.
        if (!inactiveSendFlag) {
            return;
        }

        inactiveSendFlag = false;

        JSONObjectWrapper wrapper = JSONObjectWrapper.create();
        wrapper.put("reserve_id", currentReserveId);
        wrapper.put("notification", String.valueOf(currentNotification));
        wrapper.put("open_pattern_id", runningFlag);
        UnityPlayer.UnitySendMessage("PushNotificationAchievement", "SendAchievementLog", wrapper.toString());

        currentNotification = false;
        currentReserveId = "";
    }

    /**
     * App state when the push was opened: not running, in background, in foreground.
     */
    private final String PUSH_OPEN_KEY_INACTIVE = "1";
    private final String PUSH_OPEN_KEY_BACK = "2";
    private final String PUSH_OPEN_KEY_ACTIVE = "3";

    /**
     * Starts as "1" and is never reset to it, so only the first report of a process can say not
     * running.
     */
    private String runningFlag = PUSH_OPEN_KEY_INACTIVE;

    private boolean inactiveSendFlag = false;

    private boolean currentNotification = false;

    private String currentReserveId = "";

    /**
     * Example: a cold start sets it true, and onPause clears it unless a reserve id is kept on O
     * or later. A later onRestart then marks "2".
     */
    private boolean firstOnCreateFlag = false;
}
