/*
 * Keeps remote config values in three layers: local defaults supplied by the caller, a staged
 * "fetched" copy taken from received dispatch data, and an "active" copy that reads resolve
 * against and that is persisted to SharedPreferences. Received data is activated at once unless a
 * fetch listener is waiting, in which case it stays staged until activateFetched() is called. A
 * one-thread scheduler runs run() when a fetch timeout expires, reporting TIMEOUT_REACHED. Every
 * field change goes through synchronized code, and listener calls are posted to the main looper
 * instead of running inside the lock.
 */
package io.repro.android.remoteconfig;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;

import io.repro.android.Log;
import io.repro.android.Tracker;
import io.repro.android.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// thread safe
public final class RemoteConfigStorage implements Runnable
{
    /**
     * Preference keys holding the JSON text of the active entries object and the active campaigns
     * array.
     */
    public static final String USER_PREF_REMOTE_CONFIG_ENTRIES   = "RemoteConfigEntries";
    public static final String USER_PREF_REMOTE_CONFIG_CAMPAIGNS = "RemoteConfigCampaigns";
    /**
     * UserManager.isUserUnlocked() needs API 24; below that, preferences are opened without the
     * check.
     */
    private static final int SUPPORTED_API_VER_USER_MANAGER = 24;

    /**
     * Caller-supplied fallback values; never persisted, and kept by forceReset(false).
     */
    private JSONObject localDefaultRemoteConfig;

    /**
     * The only task ever scheduled is this object's run(), as the fetch timeout.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> timer;
    /**
     * At most one listener waits at a time; it is cleared before being invoked, so it fires at
     * most once.
     */
    private RemoteConfigListener fetchCallback;

    /**
     * Loaded from disk at construction; null when nothing was stored or storage was locked.
     */
    private JSONObject activeRemoteConfig;
    private JSONArray activeCampaigns;

    /**
     * Staged pair set together on receipt and cleared together on activation.
     */
    private JSONObject fetchedRemoteConfig;
    private JSONArray fetchedCampaigns;

    /**
     * Set on the first received config; until resetFetchCycle() or forceReset(), fetch() answers
     * ALREADY_FETCHED at once.
     */
    private boolean alreadyFetchedThisSession = false;

    public RemoteConfigExternal externalInterface;


    //--------------------
    //
    // Lifecycle
    //
    //--------------------

    /* lifecycle */

    public RemoteConfigStorage()
    {
        externalInterface = new RemoteConfigExternal(this);
        // Loading here makes previously activated values readable before any new data arrives.
        activeRemoteConfig = loadRemoteConfigFromDisk();
        activeCampaigns = loadCampaignDataFromDisk();
    }

    public synchronized void forceReset(Boolean resetLocalDefaults)
    {
        // clear persisted data
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            // clear() wipes both stored keys; apply() writes asynchronously.
            sp.edit().clear().apply();
        }

        // A null Boolean argument fails on unboxing with NullPointerException.
        if (resetLocalDefaults) {
            this.localDefaultRemoteConfig = null;
        }
        this.fetchedCampaigns = null;
        this.fetchedRemoteConfig = null;
        this.activeRemoteConfig = null;
        this.activeCampaigns = null;
        // A waiting listener is dropped without being notified.
        this.fetchCallback = null;
        this.alreadyFetchedThisSession = false;
        if (this.timer != null) {
            // If run() is already waiting for the lock, it then finds fetchCallback null and does
            // nothing.
            this.timer.cancel(false);
            this.timer = null;
        }
    }

    /* internal helper */

    // returns null while the user is still locked (API 24+)
    private SharedPreferences getPreferences()
    {
        SharedPreferences sp;
        Application app = Utils.getApplication();
        // Before the first unlock after boot, app preferences are unavailable, so null is returned
        // and callers skip reading or writing.
        if (Build.VERSION.SDK_INT >= SUPPORTED_API_VER_USER_MANAGER) {
            UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
            if (um != null && um.isUserUnlocked()) {
                sp = app.getSharedPreferences("io.repro.remoteconfig", Context.MODE_PRIVATE);
            } else {
                sp = null;
            }
        } else {
            sp = app.getSharedPreferences("io.repro.remoteconfig", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /* persist */

    // note: done on init, even without explicit fetch() call
    // no sync needed, as is only done in init
    private JSONObject loadRemoteConfigFromDisk()
    {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            Log.w("loadRemoteConfigFromDisk failed: Can't access user preferences");
            return null;
        }

        String dataStr = sp.getString(USER_PREF_REMOTE_CONFIG_ENTRIES, null);

        JSONObject data;
        try {
            // A missing key or text that is not a valid JSON object lands in the catch, so the
            // result is null rather than an exception.
            data = new JSONObject(dataStr);
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    private JSONArray loadCampaignDataFromDisk()
    {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            Log.w("loadCampaignDataFromDisk failed: Can't access user preferences");
            return null;
        }

        String dataStr = sp.getString(USER_PREF_REMOTE_CONFIG_CAMPAIGNS, null);

        JSONArray data;
        try {
            // Same handling as the entries: absent or invalid text yields null.
            data = new JSONArray(dataStr);
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /* default values */

    public synchronized void setLocalDefaults(JSONObject defaultsDict)
    {
        this.localDefaultRemoteConfig = defaultsDict;
    }

    public synchronized Object getLocalDefaultValue(String rcKey)
    {
        if (this.localDefaultRemoteConfig != null) {
            // opt() returns null for an absent key.
            return this.localDefaultRemoteConfig.opt(rcKey);
        }
        return null;
    }

    // read value with rcKey
    // 1. active RC -> rcKey
    // 2. local default RC -> rcKey
    public synchronized Object resolveRequest(String rcKey)
    {
        Object value;

        // A key in the active config always wins. Example: active {"a":1}, defaults {"a":2,"b":3}:
        // "a" gives 1, "b" gives 3, "c" gives null. An explicit JSON null is stored as
        // JSONObject.NULL, which is non-null and is returned as is.
        if (this.activeRemoteConfig != null) {
            value = this.activeRemoteConfig.opt(rcKey);
            if (value != null) {
                return value;
            }
        }

        value = getLocalDefaultValue(rcKey);

        return value;
    }

    //--------------------
    //
    // Remote config data handling
    //
    //--------------------

    /* process dispatch data */

    public void handleReceivedRemoteConfig(JSONObject responseData)
    {
        // Nothing changes here, not even alreadyFetchedThisSession.
        if (responseData == null) {
            Log.d("Configuration did not contain a remote config. Won't touch remote config code");
            return;
        }

        // Missing parts become empty containers, so activation always gets a non-null pair; a
        // response without "entries" therefore empties the active values once activated.
        JSONArray campaigns = responseData.optJSONArray("campaigns");
        JSONObject rc = responseData.optJSONObject("entries");

        if (campaigns == null) {
            Log.d("Received remote config with no active campaigns");
            campaigns = new JSONArray();
        } else {
            Log.d("Received remote config with active campaigns: " + campaigns.toString());
        }

        if (rc == null) {
            Log.d("Received remote config with no payload. Illegal. Will reset");
            rc = new JSONObject();
        }

        Log.d("Received remote config: " + rc.toString());

        // Parsing happens outside the lock; only the state swap is synchronized.
        synchronized(this) {
            this.alreadyFetchedThisSession = true;
            this.fetchedCampaigns = campaigns;
            this.fetchedRemoteConfig = rc;

            // With a waiting listener the data stays staged for it to activate; a scheduled
            // timeout is not cancelled, but its later run() finds no listener.
            if (this.fetchCallback != null) {
                // callback immediately
                safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.SUCCESS);
            } else {
                // automatically activate fetched remote config
                activateFetched();
            }
        }
    }

    private String fetchStatusToString(RemoteConfigListener.FetchStatus status)
    {
        switch (status) {
            case SUCCESS:
                return "SUCCESS";
            case TIMEOUT_REACHED:
                return "TIMEOUT REACHED";
            case ALREADY_FETCHED:
                return "ALREADY FETCHED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Both the success path and the timeout path pass through here under the lock, so copying then
     * clearing the field guarantees a single notification even if they race.
     */
    private synchronized void safeCallAndResetFetchCallbackWithStatus(final RemoteConfigListener.FetchStatus status)
    {
        if (fetchCallback != null) {
            final RemoteConfigListener fetchCallbackCopy = fetchCallback;
            fetchCallback = null;
            Log.d("Will execute a custom set remote config callback, with status: " + fetchStatusToString(status));

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fetchCallbackCopy.onCompletion(status);
                }
            };

            // Posting makes onCompletion run on the main thread, after this method has returned.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    /* fetch and activate remote config */

    public synchronized void fetch(long timeoutMs, final RemoteConfigListener callback)
    {
        // Replacing a pending fetch cancels its timeout; the earlier listener is overwritten
        // without notification.
        if (this.timer != null) {
            this.timer.cancel(false);
            this.timer = null;
        }

        fetchCallback = callback;
        // Data staged by an earlier receipt may still be awaiting activateFetched() when
        // ALREADY_FETCHED is reported.
        if (this.alreadyFetchedThisSession) {
            // callback immediately
            Log.d("A custom remote config callback handler was set, but rc was already fetched this session. Execute immediately");
            safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.ALREADY_FETCHED);
        } else {
            // Example: timeoutMs 3000 schedules run() three seconds later, reporting
            // TIMEOUT_REACHED unless data arrives first. Zero or negative waits until the next
            // receipt, with no limit.
            if (timeoutMs > 0) {
                // callback with timeout
                Log.d("A custom remote config callback handler callback was set, with timeout: " + String.valueOf(timeoutMs));
                this.timer = this.scheduler.schedule(this, timeoutMs, TimeUnit.MILLISECONDS);
            } else {
                // callback on next fetch
                Log.d("A custom remote config callback handler callback was set, with no timeout");
            }
        }
    }

    // scheduled execution: callback as TIMEOUT reached
    @Override
    public void run()
    {
        // Not synchronized itself, but the called method is; a listener already consumed means
        // nothing happens.
        safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.TIMEOUT_REACHED);
    }

    /* activate fetched config */

    public synchronized boolean activateFetched()
    {
        // True before any receipt and after a previous activation, so a second call returns false.
        if (this.fetchedCampaigns == null || this.fetchedRemoteConfig == null) {
            Log.d("'activateFetched' called but no fetched remote config found. Ignoring.'");
            return false;
        }

        Log.d("Previously fetched remote config will get activated.");

        // Staged data moves to active and the staged fields are cleared.
        this.activeCampaigns = this.fetchedCampaigns;
        this.activeRemoteConfig = this.fetchedRemoteConfig;
        this.fetchedCampaigns = null;
        this.fetchedRemoteConfig = null;

        // persist raw data
        SharedPreferences sp = getPreferences();
        // When storage is locked the activation lives only in memory and is lost at the next
        // construction.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(USER_PREF_REMOTE_CONFIG_ENTRIES, this.activeRemoteConfig.toString());
            editor.putString(USER_PREF_REMOTE_CONFIG_CAMPAIGNS, this.activeCampaigns.toString());
            editor.apply();
        }

        // track get remote config
        List<Campaign> campaigns = parseCampaigns(this.activeCampaigns);
        // One tracking event per campaign that parsed; malformed entries were skipped by
        // parseCampaigns.
        for (Campaign c : campaigns) {
            Tracker.trackGetRemoteConfig(c.asPropertiesMap());
        }
        return true;
    }

    private List<Campaign> parseCampaigns(JSONArray json)
    {
        if (json == null || json.length() == 0) {
            // The empty list is immutable; callers only iterate it.
            return Collections.emptyList();
        }

        List<Campaign> result = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            try {
                // getJSONObject() throws for a non-object element; that entry is logged and
                // skipped while the rest are kept.
                result.add(new Campaign(json.getJSONObject(i)));
            } catch (Exception e) {
                Log.e("Failure while parsing remote config campaign json data: " + e.toString());
            }
        }

        return result;
    }

    //--------------------
    //
    // List all values
    //
    //--------------------

    public synchronized void resetFetchCycle()
    {
        // Lets the next fetch() wait for new data again; active, staged and default values are
        // kept.
        this.alreadyFetchedThisSession = false;
        this.fetchCallback = null;
        if (this.timer != null) {
            this.timer.cancel(false);
            this.timer = null;
        }
    }

    // Read all active and default values with string matching prefix and provide as map
    // Note: active values override default values
    public synchronized Map<String, RemoteConfigValue> getAllValuesWithPrefix(String prefix)
    {
        // Defaults go in first, then active entries overwrite equal keys. Example: prefix "ui_",
        // defaults {"ui_a":"x","ui_b":"y"}, active {"ui_a":"z","other":"w"} gives {ui_a: z, ui_b:
        // y}.
        Map<String, RemoteConfigValue> map = new HashMap<>();
        if (this.localDefaultRemoteConfig != null) {
            for (Iterator<String> it = this.localDefaultRemoteConfig.keys(); it.hasNext(); ) {
                String k = it.next();
                // optString turns non-string values into their string form before wrapping.
                String v = this.localDefaultRemoteConfig.optString(k, null);
                if (k.startsWith(prefix)) {
                    if (v != null) {
                        map.put(k, new RemoteConfigValueSimple(v));
                    }
                }
            }
        }
        if (this.activeRemoteConfig != null) {
            for (Iterator<String> it = this.activeRemoteConfig.keys(); it.hasNext(); ) {
                String k = it.next();
                String v = this.activeRemoteConfig.optString(k, null);
                if (k.startsWith(prefix)) {
                    if (v != null) {
                        map.put(k, new RemoteConfigValueSimple(v));
                    }
                }
            }
        }
        return map;
    }

    //--------------------
    //
    // subclasses
    //
    //--------------------

    public static class Campaign
    {
        String campaignId;
        String variantId;
        String controlGroup;

        Campaign(JSONObject json) throws Exception
        {
            // optString with a null fallback returns null for an absent key, which the checks
            // below reject.
            this.campaignId = json.optString("campaign_id", null);
            this.variantId = json.optString("variant_id", null);
            this.controlGroup = json.optString("control_group", null);

            // control_group is optional; only the two ids are required.
            if (this.campaignId == null) {
                throw new Exception("Campaign json data did not contain: 'campaign_id'");
            }

            if (this.variantId == null) {
                throw new Exception("Campaign json data did not contain: 'variant_id'");
            }
        }

        @Override
        public String toString()
        {
            String cg = this.controlGroup == null ? "(null)" : this.controlGroup;
            return String.format("RemoteConfigCampaignData: campaign_id = '%s', variant_id = '%s', control_group = '%s'", this.campaignId, this.variantId, cg);
        }

        /**
         * control_group is left out when absent, so tracked properties carry two or three keys.
         */
        public Map<String, Object> asPropertiesMap()
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("campaign_id", this.campaignId);
            map.put("variant_id", this.variantId);
            if (this.controlGroup != null) {
                map.put("control_group", this.controlGroup);
            }

            return map;
        }
    }
}
