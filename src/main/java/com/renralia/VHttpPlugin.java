/*
 * Wraps VHttp in a polling interface. A request is started with its headers and form parameters
 * given as JSON strings, and its listener copies progress, status and body into fields that
 * callers read through the getters. A state of 0 means no result yet. Any nonzero value is either
 * the final HTTP status or one of the codes VHttp uses for failures.
 */
package com.renralia;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VHttpPlugin {

    private int mStatusCode = 0;
    private float mProgress = 0f;
    private byte[] mData = null;

    public void vhttpRequest(String url, int timeout, String headers, String params) {
        // An empty credentials string makes VHttp send no Authorization header.
        vhttpRequest(url, "", timeout, headers, params);
    }

    public void vhttpRequest(String url, String basicInfo, int timeout, String headers, String params) {
        VHttp.VHttpListener listener = new VHttp.VHttpListener() {
            @Override
            public void progress(float progress) {
                mProgress = progress;
            }

            @Override
            public void finished(int statusCode, byte[] data) {
                mStatusCode = statusCode;
                mData = data;
            }
        };

        VHttp vhttp = new VHttp(url, basicInfo, listener);
        // The timeout is given in seconds, which VHttp converts to milliseconds.
        vhttp.setTimeout(timeout);

        try {

            // headers and params must be non-null JSON object strings; number and boolean values
            // are sent as their text.
            if (headers.length() > 0) {
                JSONObject json = new JSONObject(headers);
                for (Iterator<String> itr = json.keys(); itr.hasNext(); ) {
                    String key = itr.next();
                    vhttp.setHeader(key, json.getString(key));
                }
            }

            if (params.length() > 0) {
                JSONObject json = new JSONObject(params);
                for (Iterator<String> itr = json.keys(); itr.hasNext(); ) {
                    String key = itr.next();
                    vhttp.setParam(key, json.getString(key));
                }
            }

        } catch (JSONException e) {
            // A malformed string returns here, before the reset below, so no request starts and
            // the previous outcome stays visible.
            return;
        }

        // The outcome of an earlier request on this plugin is cleared, so polling waits for this one.
        mStatusCode = 0;
        mProgress = 0f;
        mData = null;

        vhttp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int vhttpGetState() {
        return mStatusCode;
    }

    public float vhttpGetProgress() {
        return mProgress;
    }

    public byte[] vhttpGetResponse() {
        return mData;
    }
}
