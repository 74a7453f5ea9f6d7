/*
 * Turns an alarm broadcast into a shown notification: the notification's fields are read from the
 * intent's extras and passed to ShowNotification.sendNotify together with the computed id.
 */
package com.renralia.vcode.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renralia.util.ResourceUtil;

/**
 * AlertSenderが登録したアラームを受けてローカルプッシュを表示する
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id matches the one localPushCancelInJava cancels: app name resource id plus tag.
        int notificationId = ResourceUtil.getAppNameId(context) + intent.getIntExtra("tag", 0);
        // Missing extras fall back to defaults: string extras to null, smallIconId to 0 and
        // isAutoCancel to true.
        ShowNotification.sendNotify(context,
                                    intent.getStringExtra("packageName"),
                                    intent.getStringExtra("className"),
                                    intent.getStringExtra("title"),
                                    intent.getIntExtra("smallIconId", 0),
                                    intent.getStringExtra("tickerMessages"),
                                    intent.getStringExtra("message"),
                                    notificationId,
                                    intent.getBooleanExtra("isAutoCancel", true));
    }
}
