/*
 * Builds and posts an expandable big-text notification whose tap opens an app activity, with
 * extras marking that the launch came from a notification. The content intent starts from the
 * given package's launch intent and is pointed at a class named by argument or by manifest
 * meta-data. It is then wrapped in a PendingIntent keyed by the notification id. Ticker, title and
 * icons fall back to meta-data or resource defaults when not given, and sound, vibration and
 * lights are requested only when the VIBRATE permission is held.
 */
package com.renralia.vcode.fcm;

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

import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

/**
 * 通知の出力クラス
 */
@SuppressWarnings("deprecation")
public class VCShowNotification {

    private static final String TAG = "ShowNotification";

    private VCShowNotification() {
        super();
    }

    /**
     * Delegates to the full overload with an empty reserve id, so the launched activity still
     * receives a reserve_id extra.
     */
    public static void sendNotify(Context context, String packageName, String className, String title, int smallIconId, String ticker, String message, int notificationId, boolean isAutoCancel) {
        sendNotify(context, packageName, className, title, smallIconId, ticker, message, "", notificationId, isAutoCancel);
    }

    public static void sendNotify(Context context,
                                  String packageName, String className, String title,
                                  int smallIconId, String ticker, String message,
                                  String reserveId,
                                  int notificationId,
                                  boolean isAutoCancel) {
        Logger.debug(TAG, "sendNotify BigTextStyle -- start");

        // An empty message posts nothing; the title and ticker have fallbacks but the body does
        // not.
        if (isEmpty(message)) {
            return;
        }

        Intent intent = new Intent();

        // インテント生成
        if (!isEmpty(packageName)) {
            // getLaunchIntentForPackage returns null for a package with no launcher activity; the
            // plain intent is kept then.
            Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                intent = launchIntent;
            }
        }
        // The explicit class overrides any component from the launch intent; without one, the
        // manifest meta-data RETURN_ACTIVITY is used, falling back to
        // com.renralia.plugin.MainActivity.
        if (!isEmpty(className)) {
            intent.setClassName(context, className);
        }
        else {
            String element = ResourceUtil.loadMetaData(context,
                                                       "com.renralia.vcode.fcm.RETURN_ACTIVITY",
                                                       "com.renralia.plugin" +
                                                       ".MainActivity");
            intent.setClassName(context, element);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 通知経由で起動されたかを判定するためのフラグ
        intent.putExtra("notification",  true);
        // When the short overload was used this extra is an empty string rather than absent.
        intent.putExtra("reserve_id", reserveId);

        // The notification id doubles as the PendingIntent request code, so each id gets its own
        // PendingIntent; reposting the same id with FLAG_UPDATE_CURRENT replaces the extras of the
        // earlier one.
        int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent;
        // Android 12 (API 31) and later require an explicit mutability flag; apart from that flag
        // both branches call getActivity the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlag |= PendingIntent.FLAG_IMMUTABLE;
            contentIntent =
                PendingIntent.getActivity(context, notificationId, intent,intentFlag);
        }
        else {
            contentIntent =
                PendingIntent.getActivity(context, notificationId, intent, intentFlag);
        }

        // 通知生成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general_1");
        // The builder targets channel "general_1"; on Android 8.0 and later the notification is
        // not shown unless that channel exists, for example after
        // VCRegisterNotificationChannel.create.
        builder.setContentIntent(contentIntent);

        // 画面上部に流れるメッセージ
        String barMessage = ticker;
        if (isEmpty(barMessage)) {
            barMessage = ResourceUtil.loadMetaData(context,
                                                   "com.renralia.vcode.fcm.NOTIFICATION_MESSAGE",
                                                   "通知を受け取りました");
        }
        Logger.debug(TAG, "Ticker :" + barMessage);
        builder.setTicker(barMessage);

        // タイトル
        String msgTitle = title;
        if (isEmpty(msgTitle)) {
            msgTitle = ResourceUtil.getAppNameString(context);
        }
        Logger.debug(TAG, "Title :" + msgTitle);
        builder.setContentTitle(msgTitle);

        // メッセージ
        Logger.debug(TAG, "Message :" + message);
        builder.setContentText(message);

        // アイコン ex 12*12証明のあるアイコン
        // アイコンが設定されていない場合は、アプリアイコンを表示
        Logger.debug(TAG, "iconId(Before) :" + smallIconId);
        // A zero icon id means none was given; the resource name then comes from meta-data,
        // defaulting to "app_icon". This id only feeds the large icon bitmap below.
        if (smallIconId == 0) {
            String resName =
                ResourceUtil.loadMetaData(context,
                                          "com" +
                                          ".voltage.vcode.fcm.NOTIFICATION_APP_ICON_NAME",
                                          "app_icon");
            smallIconId = ResourceUtil.getSmallIconID(context, resName);
        }
        Logger.debug(TAG, "iconId(After)  :" + smallIconId);

        Bitmap iconImg = BitmapFactory.decodeResource(context.getResources(),
                                                      smallIconId);
        builder.setColor(ContextCompat.getColor(context, ResourceUtil.getColorID(context, "notice_icon_background")));
        // The small icon is chosen independently of smallIconId: it is always resolved from a
        // meta-data name, defaulting to "push_icon".
        builder.setSmallIcon(ResourceUtil.getSmallIconID(context,
                                                         ResourceUtil.loadMetaData(context,
                                                                                   "com" +
                                                                                   ".voltage" +
                                                                                   ".vcode" +
                                                                                   ".fcm.NOTIFICATION_APP_CUSTOM_SMALL_ICON_NAME",
                                                                                   "push_icon")));
        builder.setLargeIcon(iconImg);
        builder.setWhen(System.currentTimeMillis());

        // 音・バイブレーション・LEDの設定
        // 権限がある場合は、設定する
        if (isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        // プッシュを消すことを可能にするか
        builder.setAutoCancel(isAutoCancel);

        // Style Builderを生成する(拡張表示が可能となる通知スタイル）
        NotificationCompat.BigTextStyle bigTextBuilder = new NotificationCompat.BigTextStyle(builder);

        // BigView用の文字列描画
        bigTextBuilder.bigText(message);
        // The expanded view repeats the resolved title and the full message, so long text is shown
        // untruncated when expanded.
        bigTextBuilder.setBigContentTitle(msgTitle);

        // プッシュ通知実行
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification rather than adding a
        // second one.
        manager.notify(notificationId, bigTextBuilder.build());

        Logger.debug(TAG, "sendNotify BigTextStyle -- end");
    }

    private static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }
    /**
     * Returns true only when PermissionChecker reports PERMISSION_GRANTED; an exception leaves the
     * result false.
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
