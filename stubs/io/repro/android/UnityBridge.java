// Stand-in for the Repro analytics SDK's Unity bridge, which is not served and whose service can't
// be had: it keeps the application and logs the set-up (tag "Repro").
package io.repro.android;

import android.app.Application;
import android.util.Log;

public final class UnityBridge {
    private static Application application;

    private UnityBridge() {
    }

    public static void setupWithoutToken(Application app) {
        application = app;
        // This only logs, while the real bridge sets up the Repro SDK.
        Log.i("Repro", "setupWithoutToken " + app.getPackageName());
    }
}
