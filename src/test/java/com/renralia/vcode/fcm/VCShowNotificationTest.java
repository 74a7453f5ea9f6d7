/*
 * Checks that VCShowNotification.sendNotify posts a notification, read back through the
 * Robolectric shadow by the id passed as the ninth argument. The tap intent always opens
 * PortalUnityActivity and carries a notification flag and the reserve id. An empty message posts
 * nothing.
 */
package com.renralia.vcode.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VCShowNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void postsABigTextNotificationThatOpensTheAppWithTheReserveId() {
        // Arguments in order: empty package, empty return class, title, a zero value, ticker,
        // message, reserve id "r1", notification id 3, and a flag.
        VCShowNotification.sendNotify(context, "", "", "News", 0, "Ticker", "A long message", "r1", 3, true);
        Notification notification = notifications().getNotification(3);
        assertEquals("A long message", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent so that its target and extras can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.renralia.g.hykoi_en.PortalUnityActivity", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("notification", false));
        assertEquals("r1", tap.getStringExtra("reserve_id"));
    }

    @Test
    public void packageWithoutLauncherStillPostsAndOpensTheReturnActivity() {
        // A package with no launcher activity still gives a notification whose tap opens
        // PortalUnityActivity.
        VCShowNotification.sendNotify(context, "com.example.absent", "", "News", 0, "Ticker", "Body", "r2", 4, true);
        Intent tap = shadowOf(notifications().getNotification(4).contentIntent).getSavedIntent();
        assertEquals("com.renralia.g.hykoi_en.PortalUnityActivity", tap.getComponent().getClassName());
    }

    @Test
    public void emptyMessagePostsNothing() {
        VCShowNotification.sendNotify(context, "", "", "News", 0, "Ticker", "", "r1", 3, true);
        // A null result means that no notification was posted under id 3.
        assertNull(notifications().getNotification(3));
    }
}
