/*
 * Posts the big-text notification for a local push, with a tap intent that opens an app activity
 * flagged as launched from a notification. The intent starts from the package's launch intent and
 * is aimed at an explicit class or a meta-data fallback. It is then wrapped in a PendingIntent
 * keyed by the notification id. A missing ticker, title or icon is filled from meta-data, the app
 * name or fixed resource names, and sound, vibration and lights are requested only when VIBRATE is
 * granted.
 */
package com.renralia.vcode.localpush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

/**
 * 通知の出力クラス
 */
@SuppressWarnings("deprecation")
public class ShowNotification {

    private static final String TAG = "ShowNotification";

    private ShowNotification() {
        super();
    }

    public static void sendNotify(Context context, String packageName, String className, String title, int smallIconId, String ticker, String message, int notificationId, boolean isAutoCancel) {

        Logger.debug(TAG, "sendNotify BigTextStyle -- start");

        // An empty message ends the call with nothing posted.
        if (CheckUtil.isEmpty(message)) {
            return;
        }

        //インテント生成
        Intent intent = new Intent();
        if (!CheckUtil.isEmpty(packageName)) {
            // getLaunchIntentForPackage may return null if the package has no launcher activity;
            // the plain intent is kept then.
            Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                intent = launchIntent;
            }
        }
        if (!CheckUtil.isEmpty(className)) {
            intent.setClassName(context, className);
        }
        else {
            // Uses the meta-data key com.renralia.vcode.RETURN_ACTIVITY, not the fcm-prefixed one;
            // the fallback is com.renralia.plugin.MainActivity.
            String element = ResourceUtil.loadMetaData(context,
                                                       "com.renralia.vcode.RETURN_ACTIVITY",
                                                       "com.renralia.plugin" +
                                                       ".MainActivity");
            intent.setClassName(context, element);
        }
        // The action and launcher category are applied after either branch, so the intent always
        // ends up in this launcher form.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        //通知経由で起動されたかを判定するためのフラグ
        intent.putExtra("notification",  true);

        // The notification id is also the request code, so different ids keep separate
        // PendingIntents and FLAG_UPDATE_CURRENT refreshes the extras for a repeated id.
        int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent;
        // From Android 12 (API 31) a mutability flag must be given, so FLAG_IMMUTABLE is added
        // only on that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlag |= PendingIntent.FLAG_IMMUTABLE;
            contentIntent =
                PendingIntent.getActivity(context, notificationId, intent,intentFlag);
        }
        else {
            contentIntent =
                PendingIntent.getActivity(context, notificationId, intent, intentFlag);
        }

        //通知生成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general_1");
        // The builder uses channel "general_1", so on Android 8.0 and later that channel must
        // exist for the notification to appear.
        builder.setContentIntent(contentIntent);

        //画面上部に流れるメッセージ
        String barMessage = ticker;
        if (CheckUtil.isEmpty(barMessage)) {
            // The fallback ticker is read from a meta-data key without the fcm segment, unlike the
            // one in VCShowNotification.
            barMessage = ResourceUtil.loadMetaData(context,
                                                   "com.renralia.vcode.NOTIFICATION_MESSAGE",
                                                   "通知を受け取りました");
        }
        Logger.debug(TAG, "Ticker :" + barMessage);
        builder.setTicker(barMessage);

        //タイトル
        String msgTitle = title;
        if (CheckUtil.isEmpty(msgTitle)) {
            msgTitle = ResourceUtil.getAppNameString(context);
        }
        Logger.debug(TAG, "Title :" + msgTitle);
        builder.setContentTitle(msgTitle);

        //メッセージ
        Logger.debug(TAG, "Message :" + message);
        builder.setContentText(message);

        //アイコン ex 12*12証明のあるアイコン
        //アイコンが設定されていない場合は、アプリアイコンを表示
        Logger.debug(TAG, "iconId(Before) :" + smallIconId);
        // Zero means no icon id was passed, so the resource named "app_icon" is used; this id only
        // feeds the large icon.
        if (smallIconId == 0) {
            smallIconId = ResourceUtil.getSmallIconID(context, "app_icon");
        }
        Logger.debug(TAG, "iconId(After)  :" + smallIconId);

        Bitmap iconImg = BitmapFactory.decodeResource(context.getResources(),
                                                      smallIconId);
        builder.setColor(ContextCompat.getColor(context, ResourceUtil.getColorID(context, "notice_icon_background")));
        // The small icon is always the resource named "push_icon", whatever smallIconId was.
        builder.setSmallIcon(ResourceUtil.getSmallIconID(context, "push_icon"));
        builder.setLargeIcon(iconImg);
        builder.setWhen(System.currentTimeMillis());

        //音・バイブレーション・LEDの設定
        //権限がある場合は、設定する
        if (isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        //プッシュを消すことを可能にするか
        builder.setAutoCancel(isAutoCancel);

        //Style Builderを生成する(拡張表示が可能となる通知スタイル）
        NotificationCompat.BigTextStyle bigTextBuilder = new NotificationCompat.BigTextStyle(builder);

        //BigView用の文字列描画
        bigTextBuilder.bigText(message);
        // The expanded view shows the resolved title, so an empty title still falls back to the
        // app name here.
        bigTextBuilder.setBigContentTitle(msgTitle);

        //プッシュ通知実行
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing a notification id replaces the notification already shown instead of adding one.
        manager.notify(notificationId, bigTextBuilder.build());

        Logger.debug(TAG, "sendNotify BigTextStyle -- end");
    }



    /**
     * An exception from the check is logged and yields false, the same as a denial.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        boolean ret = false;
        try {
            int res = PermissionChecker.checkSelfPermission(context, permission);
            if (res != PermissionChecker.PERMISSION_GRANTED) {
                ret = false;
                Logger.debug(TAG, "is not granted:" + permission);
            }
            else {
                ret = true;
                Logger.debug(TAG, "is granted:" + permission);
            }
        }
        catch (Exception e) {
            Logger.debug(TAG, "is permission granted exception:" + e.getCause().toString());
        }
        return ret;
    }

}
