/*
 * A Robolectric test that the AdjustPlugin application, when created, starts the Adjust SDK with
 * settings from its string resources. @Config makes AdjustPlugin the test's application; the test
 * then reads the SDK's private handler and logger through reflection to check the app token,
 * environment and log level.
 */
package com.renralia.plugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdjustPlugin.class)
public class AdjustPluginTest {

    @Test
    public void startsAdjustFromTheStringResources() {
        // A device grants INTERNET at install, before the application starts; Robolectric grants
        // nothing, so the test grants it and starts the application as Android does.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        app.onCreate();

        assertTrue(Adjust.isEnabled());
        // activityHandler is a private field of the Adjust instance, so it is read by reflection
        // to reach the config actually in use.
        IActivityHandler handler = ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler");
        AdjustConfig config = handler.getAdjustConfig();
        assertEquals("abcdef123456", config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config.environment);
        // The logger's level is also private; INFO is expected.
        assertEquals(LogLevel.INFO, ReflectionHelpers.getField(AdjustFactory.getLogger(), "logLevel"));
    }
}
