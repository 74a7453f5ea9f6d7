/*
 * Tests checkOwn, which takes a JSON object of package names and keeps only the entries whose app
 * has no launcher on the device; empty results and bad input give null.
 */
package com.renralia.installAppInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallAppInfoPluginTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void keepsTheEntriesWithNoLauncherApp() {
        // Key "a" names this test app's own package and is dropped; "b" names a package that is
        // not installed and is kept.
        String json = "{\"a\":\"" + activity.getPackageName() + "\",\"b\":\"com.example.missing\"}";
        assertEquals("{\"b\":\"com.example.missing\"}", InstallAppInfoPlugin.checkOwn(activity, json));
    }

    @Test
    public void emptyInvalidOrNonStringInputGivesNull() {
        assertNull(InstallAppInfoPlugin.checkOwn(activity, "{}"));
        assertNull(InstallAppInfoPlugin.checkOwn(activity, "not json"));
        // A value that is not a string gives null, like empty or invalid JSON.
        assertNull(InstallAppInfoPlugin.checkOwn(activity, "{\"a\":1}"));
    }
}
