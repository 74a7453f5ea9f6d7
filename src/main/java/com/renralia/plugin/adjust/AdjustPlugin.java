/*
 * Starts the Adjust SDK when the application process is created, reading its settings from string
 * resources looked up by name at runtime. The adjust_token resource is required. adjust_env and
 * adjust_log_level are optional: they fall back to production and INFO when their identifier
 * lookup returns 0.
 */
package com.renralia.plugin.adjust;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public class AdjustPlugin extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        int resource;
        resource = super.getResources().getIdentifier("adjust_token", "string", super.getPackageName());
        String token = super.getResources().getString(resource);
        resource = super.getResources().getIdentifier("adjust_env", "string", super.getPackageName());
        String environment = (resource != 0) ? super.getResources().getString(resource) : AdjustConfig.ENVIRONMENT_PRODUCTION;
        resource = super.getResources().getIdentifier("adjust_log_level", "string", super.getPackageName());
        LogLevel logLevel = LogLevel.INFO;
        // Any value other than exactly DEBUG or VERBOSE, including a different casing, leaves the
        // level at INFO.
        if (resource != 0) {
            String key = super.getResources().getString(resource);
            if ("DEBUG".equals(key)) {
                logLevel = LogLevel.DEBUG;
            } else if ("VERBOSE".equals(key)) {
                logLevel = LogLevel.VERBOSE;
            } else {
                logLevel = LogLevel.INFO;
            }
        }
        AdjustConfig config = new AdjustConfig(this, token, environment);
        config.setLogLevel(logLevel);
        Adjust.onCreate(config);
    }
}
