/*
 * Checks VCFirebaseUnityNotification.getRegisterId. The first call creates the FirebaseApp named
 * "FCM" with its project and sender ids and returns "" while no token is known. A later call
 * reuses that app. A failed token request leaves the result empty, and a token pushed through
 * VCFirebaseInstanceIdService.setNewToken is returned afterwards.
 */
package com.renralia.vcode.fcm.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renralia.vcode.fcm.VCFirebaseInstanceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCFirebaseUnityNotificationTest {

    @Test
    public void tokenRequestGoesThroughTheFcmAppAndTheCachedTokenIsReturned() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("", VCFirebaseUnityNotification.getRegisterId(activity));
        FirebaseApp fcm = FirebaseApp.getInstance("FCM");
        assertEquals("hykoi-en-example", fcm.getOptions().getProjectId());
        assertEquals("123456789012", fcm.getOptions().getGcmSenderId());
        VCFirebaseUnityNotification.getRegisterId(activity);
        // The second call creates no further app, so only the FCM app exists.
        assertEquals(1, FirebaseApp.getApps(activity).size());

        // No Google Play services here: the library's own request fails, and the delegate is not called.
        Task<String> token = fcm.get(FirebaseMessaging.class).getToken();
        // Polls for up to 200 × 50 ms = 10 s and idles the main looper each time so that the
        // task's callbacks can run.
        for (int i = 0; i < 200 && !token.isComplete(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(token.isComplete());
        assertFalse(token.isSuccessful());
        // Idles once more so that any listener posted to the main looper has run before the cached
        // value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", VCFirebaseUnityNotification.getRegisterId(activity));

        // Sets the token directly, without Firebase; getRegisterId then returns it.
        VCFirebaseInstanceIdService.setNewToken("t1");
        assertEquals("t1", VCFirebaseUnityNotification.getRegisterId(activity));
    }
}
