/*
 * Schedules and cancels local push notifications through AlarmManager. Scheduling stores all
 * notification fields as extras on a broadcast intent for AlertReceiver and sets a one-shot alarm
 * for now plus a delay. Cancelling rebuilds an intent with the same component and action and uses
 * the same tag as request code, so it matches the scheduled PendingIntent. It then also removes a
 * notification already on screen. Both paths get the intent and the alarm service from the private
 * singleton, so they address the same alarm.
 */
package com.renralia.vcode.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * ローカルプッシュ
 */
public class AlertSender {

    private static final String TAG = "AlertSender";

    /**
     * プラグイン状態から呼び出されるプッシュ登録のキャンセル
     */
    public void localPushCancelInJava(final Activity activity, int tag) {

        Logger.debug(TAG, "localPushCancelInJava - start -");

        // When CheckUtil reports the activity dead, nothing is cancelled.
        if (CheckUtil.isDeadActivity(activity)){
            return;
        }

        //Intentの生成
        Intent intent = LocalPushSinglton.getInstance().getLocalPushIntent(activity);
        intent.setAction("alertAction");

        // Extras take no part in PendingIntent matching, so these values only overwrite the stored
        // extras through FLAG_UPDATE_CURRENT; the match rests on component, action and the tag
        // used as request code.
        intent.putExtra("message", "");
        intent.putExtra("tag",tag);

        //PendingIntent
        PendingIntent p = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p = PendingIntent.getBroadcast(activity, tag, intent,
                                           PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            p = PendingIntent.getBroadcast(activity, tag, intent,
                                           PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The cancel only finds the alarm because action and request code equal those used when
        // scheduling.
        LocalPushSinglton.getInstance().getAlarmManager(activity).cancel(p);

        // 通知が残っている場合は消す
        NotificationManager manager =
            (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is the app-name resource id plus the tag, so each tag maps to its
        // own notification id.
        manager.cancel(ResourceUtil.getAppNameId(activity) + tag);

        Logger.debug(TAG, "localPushCancelInJava - end -");
    }

    /**
     * プラグイン状態から呼び出されるプッシュ登録
     */
    public void localPushInJava(final Activity activity,
                                String packageName,
                                String className,
                                String titleMessage,
                                String smallIconId,
                                String tickerMessages,
                                String message,
                                long diffTime,
                                int tag,
                                String timezone,
                                boolean isAutoCancel)
    {
        Logger.debug(TAG, "localPushInJava - start -");

        if (CheckUtil.isDeadActivity(activity)){
            return;
        }

        // A package name is required; without it no alarm is set.
        if (CheckUtil.isEmpty(packageName)) {
            return;
        }

        TimeZone timezoneObj = null;
        // An empty zone name uses the device default; TimeZone.getTimeZone returns GMT for an
        // unknown id rather than throwing.
        if(CheckUtil.isEmpty(timezone)) {
            timezoneObj = TimeZone.getDefault();
        }else{
            try {
                timezoneObj = TimeZone.getTimeZone(timezone);
            }catch(Exception e){
                Logger.debug(TAG, "TimeZone=", timezone);
                return;
            }
        }

        String title = titleMessage;
        if (CheckUtil.isEmpty(titleMessage)) {
            //タイトル
            title = ResourceUtil.getAppNameString(activity);
        }

        //スモールアイコンID取得 ex 12*12証明のあるアイコン
        Integer smallIcon  = ResourceUtil.getSmallIconID(activity, smallIconId);

        // The icon name is resolved to a resource id before scheduling; an unresolved name aborts
        // without setting an alarm.
        if (smallIcon == null) {
            Logger.debug(TAG, "small icon id error");
            return;
        }
        Logger.debug(TAG,"small icon id = " + smallIcon);

        //通知時刻
        Calendar calendar = Calendar.getInstance();
        // The alarm instant is now plus diffTime, so for example 60000 schedules it one minute
        // ahead; setTimeZone keeps that instant and changes only the calendar fields.
        calendar.setTimeInMillis(System.currentTimeMillis() + diffTime);
        calendar.setTimeZone(timezoneObj);
        Logger.debug(TAG, "push notice is ", String.valueOf(calendar.getTimeInMillis()));
        //Intentの生成
        Intent intent = LocalPushSinglton.getInstance().getLocalPushIntent(activity);
        intent.setAction("alertAction");

        // The icon travels as the resolved integer id, not as the name passed in.
        intent.putExtra("packageName", packageName);
        intent.putExtra("className", className);
        intent.putExtra("title", title);
        intent.putExtra("smallIconId", smallIcon);
        intent.putExtra("tickerMessages", tickerMessages);
        intent.putExtra("message", message);
        intent.putExtra("tag",tag);
        intent.putExtra("isAutoCancel",isAutoCancel);

        //PendingIntent
        PendingIntent p = null;
        // The tag is the request code, so scheduling again with the same tag cancels and replaces
        // the earlier alarm instead of adding another; the RTC alarm does not wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p = PendingIntent.getBroadcast(activity, tag, intent,
                                           PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            p = PendingIntent.getBroadcast(activity, tag, intent,
                                           PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //登録済みのアラームをキャンセル
        LocalPushSinglton.getInstance().getAlarmManager(activity).cancel(p);

        //アラームをセット（アラームにはPendingIntentをセットする）
        LocalPushSinglton.getInstance().getAlarmManager(activity).set(AlarmManager.RTC,
                                                                      calendar.getTimeInMillis(), p);

        Logger.debug(TAG, "localPushInJava - end -");
    }

    /**
     * Eagerly created and stateless; it builds the receiver intent and fetches the alarm service
     * for both public methods.
     */
    private static class LocalPushSinglton{

        private static final LocalPushSinglton instance = new LocalPushSinglton();
        public static LocalPushSinglton getInstance() {
            return instance;
        }


        private Intent getLocalPushIntent(Activity activity){
            return new Intent(activity, AlertReceiver.class);
        }

        private AlarmManager getAlarmManager(Activity activity){
            return (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        }
    }
}
