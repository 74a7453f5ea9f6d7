/*
 * Checks that VCRegisterNotificationChannel registers channels on the activity's
 * NotificationManager, both the single general channel and a list read from resources. JUnit
 * builds a new instance for each test, so each test gets a fresh activity and manager with no
 * channels.
 */
package com.renralia.vcode.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCRegisterNotificationChannelTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NotificationManager manager = activity.getSystemService(NotificationManager.class);

    @Test
    public void createMakesTheGeneralChannel() {
        new VCRegisterNotificationChannel().create(activity);
        assertNotNull(manager.getNotificationChannel("general_1"));
    }

    @Test
    public void createFromResMakesOneChannelPerListEntry() {
        new VCRegisterNotificationChannel().createFromRes(activity);
        // The resource list yields exactly two channels: event_1, named Events with low
        // importance, and general_1 with default importance.
        assertEquals(2, manager.getNotificationChannels().size());
        NotificationChannel events = manager.getNotificationChannel("event_1");
        assertEquals("Events", events.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, events.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("general_1").getImportance());
    }
}
