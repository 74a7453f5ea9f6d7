/*
 * Obtains a push messaging token and hands it to a VCFirebaseInstanceIdDelegate. A token stored
 * through setNewToken is delivered immediately. When a Context is supplied, a Firebase app named
 * "FCM" is looked up or else initialised from string resources, and its FirebaseMessaging token is
 * fetched asynchronously. The static cached token is the only shared state, so one request can
 * call the delegate twice: once with the cached value and again when the fetch succeeds.
 */
package com.renralia.vcode.fcm;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import com.renralia.util.ResourceUtil;

import java.util.Iterator;
import java.util.List;

/**
 * FCMのトークンを取得するクラス
 */
public class VCFirebaseInstanceIdService {
    // インスタンス名は、FCMを指定.
    private static final String INSTANCE_NAME = "FCM";
    /**
     * Cached token that, when non-empty, is delivered at once; setNewToken stores it.
     */
    static private String refreshedToken = null;
    /**
     * Only stores the token; no delegate is notified here, and the value is read on later
     * getRegisterId calls.
     */
    public static void setNewToken(String token){
        refreshedToken = token;
    }
    public static void getRegisterId(final Context context,
                                     final VCFirebaseInstanceIdDelegate delegate){
        // A cached non-empty token is delivered synchronously, before the fetch below, which still
        // runs.
        if(refreshedToken != null && refreshedToken.length() > 0){
            delegate.onCompletedGetToken(refreshedToken);
        }
        // With a null context nothing is fetched, so only a cached token can reach the delegate.
        if(context != null){
            List<FirebaseApp> apps = FirebaseApp.getApps(context);
            FirebaseApp firebaseApp = null;
            if(apps.size() != 0){
                for(FirebaseApp app : apps){
                    // Only the app registered under the name "FCM" is reused; any other app,
                    // including the default one, is ignored.
                    if(INSTANCE_NAME.equals(app.getName())){
                        firebaseApp = FirebaseApp.getInstance(INSTANCE_NAME);
                        break;
                    }
                }
            }
            // FirebaseApp.initializeApp throws if the name is already taken, so the app is created
            // once per process and later calls take the lookup branch above.
            if(firebaseApp == null){
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                String databaseUrl = ResourceUtil.getResourceValue(context, "fcm_firebase_database_url");
                builder.setDatabaseUrl(databaseUrl);
                String gcmSenderId = ResourceUtil.getResourceValue(context, "fcm_gcm_defaultSenderId");
                builder.setGcmSenderId(gcmSenderId);
                String apiKey = ResourceUtil.getResourceValue(context, "fcm_google_api_key");
                builder.setApiKey(apiKey);
                String applicationId = ResourceUtil.getResourceValue(context, "fcm_google_app_id");
                builder.setApplicationId(applicationId);
                String storageBucket = ResourceUtil.getResourceValue(context, "fcm_google_storage_bucket");
                builder.setStorageBucket(storageBucket);
                String projectId = ResourceUtil.getResourceValue(context, "fcm_project_id");
                builder.setProjectId(projectId);
                firebaseApp = FirebaseApp.initializeApp(context, builder.build(), INSTANCE_NAME);
            }
            firebaseApp.get(FirebaseMessaging.class).getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed fetch is dropped silently and the delegate gets no callback for it.
                    if(!task.isSuccessful()){
                        return;
                    }
                    String strToken = task.getResult();
                    delegate.onCompletedGetToken(strToken);
                }
            });
        }
    }
}
