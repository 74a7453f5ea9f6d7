/*
 * Tests VLinkUtil on the Robolectric application. Preferences are written to and deleted from the
 * "VLINK" SharedPreferences file, missing keys or a null context fall back to defaults, a device
 * serial comes back once the phone-state permission is granted, and being out of range follows the
 * active network's state.
 */
package com.renralia.vlink.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VLinkUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreSetReadAndDeletedInVlink() {
        VLinkUtil.setStrPreferences(context, "name", "value");
        VLinkUtil.setBoolPreferences(context, "flag", true);
        // Reads the "VLINK" file directly, bypassing VLinkUtil, to confirm where the setter
        // writes.
        assertEquals("value", context.getSharedPreferences("VLINK", Context.MODE_PRIVATE).getString("name", null));
        assertEquals("value", VLinkUtil.getPreferences(context, "name"));
        assertTrue(VLinkUtil.isPreferences(context, "flag"));

        VLinkUtil.deletePreferences(context, "name");
        VLinkUtil.deletePreferences(context, "flag");
        // Once deleted, a string reads back as "" and a flag as false.
        assertEquals("", VLinkUtil.getPreferences(context, "name"));
        assertFalse(VLinkUtil.isPreferences(context, "flag"));
        // The three-argument form returns the given default when the key is missing, true in this
        // case.
        assertTrue(VLinkUtil.isPreferences(context, "flag", true));
    }

    @Test
    public void nullContextGivesTheDefaults() {
        // A null context yields "", false, the given default, and not out of range.
        assertEquals("", VLinkUtil.getPreferences(null, "name"));
        assertFalse(VLinkUtil.isPreferences(null, "flag"));
        assertTrue(VLinkUtil.isPreferences(null, "flag", true));
        assertFalse(VLinkUtil.isConnectOutofRange(null));
    }

    @Test
    public void unknownBuildSerialIsReplacedByTheDeviceSerial() {
        // Grants READ_PHONE_STATE so that the device serial can be read; the value set through
        // ShadowBuild is what comes back.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setSerial("SER-1");
        assertEquals("SER-1", VLinkUtil.getBuildSerial(context));
    }

    @Test
    public void outOfRangeFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is not out of range.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(VLinkUtil.isConnectOutofRange(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected active network counts as out of range.
        assertTrue(VLinkUtil.isConnectOutofRange(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        // Having no active network at all also counts as out of range.
        assertTrue(VLinkUtil.isConnectOutofRange(context));
    }
}
