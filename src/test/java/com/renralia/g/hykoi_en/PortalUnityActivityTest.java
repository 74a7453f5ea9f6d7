/*
 * Robolectric tests for the game's main activity: application start, the report sent to Unity when
 * the app is opened from a push, and deep links. pushIntent builds a launch marked as from a
 * notification with a reserve id, and achievement builds the exact message expected for it.
 * ShadowLog.clear is called between phases so the next check sees only the messages sent after it.
 * The open_pattern_id in the report tells a cold launch ("1") from a push that brings back a
 * stopped activity ("2").
 */
package com.renralia.g.hykoi_en;

import static com.unity3d.player.UnityLog.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renralia.g.hykoi.en.HykoiEnCustomApplication;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PortalUnityActivityTest {

    @Test
    public void appStartSetsUpTheBridgeAndRegistersTheChannel() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HykoiEnCustomApplication);
        // Starting the application writes exactly one log line under the "Repro" tag.
        assertEquals(1, ShadowLog.getLogsForTag("Repro").size());

        PortalUnityActivity activity = Robolectric.buildActivity(PortalUnityActivity.class).setup().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Setting up the activity registers the "general_1" channel with this visible name.
        assertEquals("News from the app", manager.getNotificationChannel("general_1").getName());
        // The activity becomes UnityPlayer.currentActivity, which the plugins use to find the
        // game's activity.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    private static Intent pushIntent(String reserveId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortalUnityActivity.class);
        intent.putExtra("notification", true);
        intent.putExtra("reserve_id", reserveId);
        return intent;
    }

    /**
     * The values are quoted strings, including "true" for notification, so the JSON must match
     * character for character.
     */
    private static String achievement(String reserveId, String openPatternId) {
        return "PushNotificationAchievement.SendAchievementLog {\"reserve_id\":\"" + reserveId
                + "\",\"notification\":\"true\",\"open_pattern_id\":\"" + openPatternId + "\"}";
    }

    @Test
    public void pushOpenIsReportedOnceOnFocusAndAsFromBackgroundLater() {
        ActivityController<PortalUnityActivity> controller =
                Robolectric.buildActivity(PortalUnityActivity.class, pushIntent("r1")).setup();
        controller.windowFocusChanged(true);
        // A second focus gain must not report the same push again: only one message is expected.
        controller.windowFocusChanged(true);
        assertEquals(List.of(achievement("r1", "1")), unityMessages());

        ShadowLog.clear();
        // A new push intent delivered while stopped is reported on the next focus, as r2 with
        // pattern "2".
        controller.pause().stop().newIntent(pushIntent("r2")).restart().resume().windowFocusChanged(true);
        assertEquals(List.of(achievement("r2", "2")), unityMessages());
    }

    @Test
    public void noReserveIdReportsNothing() {
        // Marked as a notification but without reserve_id, the launch reports nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortalUnityActivity.class);
        intent.putExtra("notification", true);
        Robolectric.buildActivity(PortalUnityActivity.class, intent).setup().windowFocusChanged(true);
        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void hierarchicalDeepLinkReachesUnityAndOpaqueOneDoesNot() {
        // A hierarchical URI is forwarded to Unity whole, query included.
        Robolectric.buildActivity(PortalUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hykoi://open/event?id=5"))).setup();
        assertEquals(List.of("DeepLink.Receive hykoi://open/event?id=5"), unityMessages());

        ShadowLog.clear();
        // An opaque URI such as mailto: is not forwarded.
        Robolectric.buildActivity(PortalUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.c"))).setup();
        assertEquals(List.of(), unityMessages());
    }
}
