/*
 * Registers Android notification channels, which exist only on Android 8.0 (API 26) and later; on
 * older versions every method does nothing. Channels come either from fixed arguments or from
 * three comma-separated string resources. These are read by position, so the nth id, name and
 * importance form one channel.
 */
package com.renralia.vcode.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.renralia.util.ResourceUtil;

public class VCRegisterNotificationChannel{

    /**
     * Creates the "general_1" channel, which is the channel both notification builders in this
     * package post to.
     */
    public void create(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            create(activity, "general_1", "アプリからのお知らせ", NotificationManager.IMPORTANCE_DEFAULT);
        }
    }
    public void create(Activity activity, String id, String name, int importance){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            manager.createNotificationChannel(channel);
        }
    }
    /**
     * If any of the three resources is missing or empty, the method returns before any channel is
     * created.
     */
    public void createFromRes(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String stringId = ResourceUtil.getResourceValue(activity, "notification_channel_id");
            if(isEmpty(stringId)){
                return;
            }
            String stringName = ResourceUtil.getResourceValue(activity, "notification_channel_name");
            if(isEmpty(stringName)){
                return;
            }
            String stringImportance = ResourceUtil.getResourceValue(activity, "notification_channel_importance");
            if(isEmpty(stringImportance)){
                return;
            }

            String[] id = null;
            String[] name = null;
            String[] importance = null;
            // Only a comma in the id decides whether to split; for example ids "a,b", names "A,B"
            // and importances "3,2" give channels a/A/3 and b/B/2.
            if(stringId.contains(",")){
                id = stringId.split(",");
                name = stringName.split(",");
                importance = stringImportance.split(",");
            }
            else{
                id = new String[]{stringId};
                name = new String[]{stringName};
                importance = new String[]{stringImportance};
            }
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            // A short name or importance list (ArrayIndexOutOfBoundsException) or a non-numeric
            // importance (NumberFormatException) silently ends the loop, leaving the channels
            // created so far in place.
            try {
                for (int i = 0; i < id.length; i++) {
                    NotificationChannel channel = new NotificationChannel(id[i], name[i], Integer.valueOf(importance[i]));
                    manager.createNotificationChannel(channel);
                }
            }
            catch(Exception e){}
        }
    }
    private boolean isEmpty(String value){
        return (value == null || "".equals(value));
    }
}
