/*
 * Callback that is given the FCM token once fetching it has finished.
 */
package com.renralia.vcode.fcm;

/**
 * FCMトークン取得完了の通知先
 */
public interface VCFirebaseInstanceIdDelegate {
    void onCompletedGetToken(String token);
}
