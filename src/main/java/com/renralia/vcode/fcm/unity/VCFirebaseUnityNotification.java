/*
 * Lets a caller obtain the push token synchronously. The returned value is whatever a callback
 * last stored. Only a cached token arrives in time for the same call; a fetched token is returned
 * on a later call.
 */
package com.renralia.vcode.fcm.unity;

import android.content.Context;

import com.renralia.vcode.fcm.VCFirebaseInstanceIdDelegate;
import com.renralia.vcode.fcm.VCFirebaseInstanceIdService;

/**
 * UnityからFirebaseへの通知登録処理クラス
 */
public class VCFirebaseUnityNotification {
    private static String pushToken = "";
    public static String getRegisterId(final Context activity){
        VCFirebaseInstanceIdService.getRegisterId(activity, new VCFirebaseInstanceIdDelegate() {
            @Override
            public void onCompletedGetToken(String token) {
                pushToken = token;
            }
        });
        return pushToken;
    }
}
