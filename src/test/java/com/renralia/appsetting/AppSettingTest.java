/*
 * Robolectric tests for the support and Facebook screens, each of which opens a page with
 * ACTION_VIEW as soon as it is set up. handledBy registers a fake app for one exact URL on the
 * shadow package manager, so only an intent for that URL resolves; openedUrl reads the data of the
 * next activity the screen started. Tests check which URL was opened, whether the support screen
 * finishes after handing off, and, for Facebook, the message sent to Unity. Which Facebook URL is
 * opened depends on whether a package named com.facebook.katana is installed.
 */
package com.renralia.appsetting;

import static com.unity3d.player.UnityLog.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {
    private static final String SUPPORT_URL = "https://support.game.example/doubt_en/uvf/ggl/cgi-bin/view_inquire.cgi";

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** An app that opens the URL, as a browser or the Facebook app would. */
    private static void handledBy(String packageName, String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".View";
        // The resolve info is keyed on an intent with this action and data, so an intent for any
        // other URL finds no handler.
        packageManager().addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    private static String openedUrl(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null when the screen started no activity.
        return started == null ? null : started.getDataString();
    }

    @Test
    public void supportPageOpensInItsHandlerAndTheScreenCloses() {
        handledBy("com.example.browser", SUPPORT_URL);
        Activity activity = Robolectric.buildActivity(AppSettingContuct.class).setup().get();
        assertEquals(SUPPORT_URL, openedUrl(activity));
        // Once the page is handed to another app the support screen closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supportPageWithNoHandlerStaysOpen() {
        // No handler is registered, so nothing is started and the screen stays open.
        Activity activity = Robolectric.buildActivity(AppSettingContuct.class).setup().get();
        assertNull(openedUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookPageOpensInTheFacebookAppWhenInstalled() {
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        katana.applicationInfo = new ApplicationInfo();
        katana.applicationInfo.packageName = katana.packageName;
        katana.applicationInfo.processName = katana.packageName;
        packageManager().installPackage(katana);
        handledBy("com.facebook.katana", "fb://page/1000000000000000");

        ActivityController<AppSettingFacebook> controller = Robolectric.buildActivity(AppSettingFacebook.class).setup();
        assertEquals("fb://page/1000000000000000", openedUrl(controller.get()));
        // The lifecycle is driven through destroy before the Unity messages are checked, and
        // exactly one registration message is expected by then.
        controller.pause().stop().destroy();
        assertEquals(List.of("ThreeDTouchObject.Regist Facebook"), unityMessages());
    }

    @Test
    public void facebookPageOpensInTheBrowserWithoutTheApp() {
        // No Facebook package is installed in this test, so the web URL for the same page is
        // opened instead.
        handledBy("com.example.browser", "https://www.facebook.com/1000000000000000");
        Activity activity = Robolectric.buildActivity(AppSettingFacebook.class).setup().get();
        assertEquals("https://www.facebook.com/1000000000000000", openedUrl(activity));
    }
}
