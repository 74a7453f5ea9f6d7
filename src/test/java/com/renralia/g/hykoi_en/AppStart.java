package com.renralia.g.hykoi_en;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as Android and the game do it: Android creates the manifest's application and
 * launches PortalUnityActivity, once plainly and once as opened from a notification with a deep
 * link. Prints the channels and what the game received. Not part of the default test run:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Prints instead of asserting; the output is meant to be read by hand.
     */
    @Test
    public void start() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        // Focus is given after setup, since notification opens are reported to the game on focus.
        Robolectric.buildActivity(PortalUnityActivity.class).setup().windowFocusChanged(true);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("Channel registered: " + channel.getId() + " \"" + channel.getName() + "\"");
        }

        // The data URI is the deep link; the extras mark it as opened from a notification with a
        // reservation id.
        Intent fromNotification = new Intent(Intent.ACTION_VIEW, Uri.parse("hykoi://open/event?id=5"));
        fromNotification.putExtra("notification", true);
        fromNotification.putExtra("reserve_id", "reserve-0001");
        Robolectric.buildActivity(PortalUnityActivity.class, fromNotification).setup().windowFocusChanged(true);

        // What reached the game is read back from the Unity log tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
