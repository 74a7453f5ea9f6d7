/*
 * Tests AlertSender's local pushes. localPushInJava schedules an alarm with AlarmManager; sending
 * the alarm's PendingIntent and idling the main looper posts the notification, and
 * localPushCancelInJava removes both the alarm and the notification. The notification id is the
 * app_name string resource id plus the push id 7. An empty package or an unknown icon drawable
 * schedules nothing.
 */
package com.renralia.vcode.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertSenderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type.
     */
    private int resourceId(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private void schedule(String packageName, String title, String icon) {
        // Schedules push id 7 to fire 60000 ms from now, with ticker "Ticker", body "Body" and the
        // flag set; the other strings are empty.
        new AlertSender().localPushInJava(activity, packageName, "", title, icon, "Ticker", "Body",
                60000, 7, "", true);
    }

    @Test
    public void alarmFiresIntoANotificationThatCancelRemoves() throws Exception {
        long now = System.currentTimeMillis();
        schedule(activity.getPackageName(), "Title", "app_icon");
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Allows 5 s of slack between reading the clock and scheduling, so the trigger must fall
        // between now + 55 s and now + 65 s.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);

        // Sending the operation delivers the broadcast, and idling the looper runs the receiver
        // that posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The id is derived as the resource id plus 7; for example, an app_name id of 1000 gives
        // notification id 1007.
        int id = resourceId("app_name", "string") + 7;
        Notification notification = notifications().getNotification(id);
        assertNotNull(notification);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ticker", notification.tickerText.toString());
        // The small icon is the push_icon drawable, not the "app_icon" name that was passed in,
        // and a large icon is also set.
        assertEquals(resourceId("push_icon", "drawable"), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.renralia.g.hykoi_en.PortalUnityActivity", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("notification", false));

        // Cancelling by the same push id 7 empties the alarm list and removes the posted
        // notification.
        new AlertSender().localPushCancelInJava(activity, 7);
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertNull(notifications().getNotification(id));
    }

    @Test
    public void packageWithoutLauncherStillPostsTheNotification() throws Exception {
        schedule("com.example.absent", "Title", "app_icon");
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // A package that has no launcher activity still gets its notification posted under the
        // same derived id.
        assertNotNull(notifications().getNotification(resourceId("app_name", "string") + 7));
    }

    @Test
    public void emptyTitleGivesTheAppName() {
        schedule(activity.getPackageName(), "", "app_icon");
        Intent broadcast = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // With an empty title, the broadcast's "title" extra carries the app name, Hykoi.
        assertEquals("Hykoi", broadcast.getStringExtra("title"));
    }

    @Test
    public void noPackageOrNoDrawableSchedulesNothing() {
        // Neither call schedules an alarm: the first has an empty package and the second names a
        // drawable that does not exist.
        schedule("", "Title", "app_icon");
        schedule(activity.getPackageName(), "Title", "no_such_icon");
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
