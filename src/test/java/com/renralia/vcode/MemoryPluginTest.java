/*
 * Exercises MemoryPlugin under Robolectric, where ShadowProcessMemory supplies the per-process
 * memory report the framework lacks. The shadow's static rowsLeft is shared by every test, so each
 * test that depends on it sets it first. The plugin reads the game's activity from UnityPlayer, so
 * the tests build PortalUnityActivity first, and the null-activity test clears it to reach the
 * zeroed path.
 */
package com.renralia.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Debug;

import com.renralia.g.hykoi_en.PortalUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryPluginTest.ShadowProcessMemory.class)
public class MemoryPluginTest {

    /**
     * The device's per-process memory report, which Robolectric lacks: one entry per pid for as
     * many calls as rowsLeft allows, then none, as a process that is gone would get.
     */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Static, so it outlives a single test; it keeps dropping below zero after the rows run
         * out, which still yields empty reports.
         */
        static int rowsLeft;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Post-decrement: with rowsLeft 3, the first three calls see 3, 2 and 1 and return a
            // row, and the fourth sees 0 and returns none.
            return rowsLeft-- > 0 ? new Debug.MemoryInfo[] {new Debug.MemoryInfo()} : new Debug.MemoryInfo[0];
        }
    }

    @Test
    public void memoryInfoComesFromMeminfoAndTheThreshold() {
        Robolectric.buildActivity(PortalUnityActivity.class).setup();
        ShadowProcessMemory.rowsLeft = 1;
        MemoryPlugin plugin = new MemoryPlugin();
        MemoryPlugin.MemoryTotals totals = plugin.getMemoryTotals();
        assertTrue(totals.memTotal > 0);

        MemoryPlugin.MemoryData data = plugin.getMemoryInfo(100, 0.5f, 0.8f);
        // The threshold is memTotal times the first ratio minus the fixed amount; for example, a
        // memTotal of 2000 gives 2000 * 0.5 - 100 = 900.
        assertEquals(totals.memTotal * 0.5f - 100, data.threshold, 0.01f);
        // The flag must agree with comparing the total use against that threshold, whichever side
        // it falls on.
        assertEquals(data.totalUse > data.threshold, data.isMemoryOver);
    }

    @Test
    public void noActivityGivesZeroedData() {
        // Without an activity the plugin returns zeroed data, so the threshold is 0 and the
        // over-limit flag is false.
        UnityPlayer.currentActivity = null;
        MemoryPlugin.MemoryData data = new MemoryPlugin().getMemoryInfo(100, 0.5f, 0.8f);
        assertEquals(0f, data.threshold, 0f);
        assertFalse(data.isMemoryOver);
    }

    @Test
    public void outputLogsTheHeaderAndARowPerPass() {
        Robolectric.buildActivity(PortalUnityActivity.class).setup();
        ShadowProcessMemory.rowsLeft = 3;
        // Three rows give a header line and then three data lines numbered from 0, so the fourth
        // log entry reads "Data: 2".
        new MemoryPlugin().outputMemoryinfo(1);
        List<ShadowLog.LogItem> rows = ShadowLog.getLogsForTag("MemoryInfo");
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).msg.startsWith("Header:buffer_size availMem"));
        assertTrue(rows.get(3).msg.startsWith("Data: 2 "));
    }
}
