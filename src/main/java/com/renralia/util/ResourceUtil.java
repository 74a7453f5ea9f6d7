package com.renralia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * アプリのリソース・メタデータを名前で引く
 */
public class ResourceUtil {

    /**
     * The id of the app_name string resource, or 0 when the package has none.
     */
    public static int getAppNameId(Context context) {
        return getId(context, "app_name", "string");
    }

    public static String getAppNameString(Context context) {
        // getString throws Resources.NotFoundException when the app_name id came back as 0.
        return context.getString(getAppNameId(context));
    }

    /**
     * The drawable's id, or null when there is no drawable of that name.
     */
    public static Integer getSmallIconID(Context context, String name) {
        int id = getId(context, name, "drawable");
        return (id != 0) ? id : null;
    }

    /**
     * 0 when no color of that name exists, so check before passing it on.
     */
    public static int getColorID(Context context, String name) {
        return getId(context, name, "color");
    }

    /**
     * The string resource of that name, or null when there is none.
     */
    public static String getResourceValue(Context context, String name) {
        int id = getId(context, name, "string");
        return (id != 0) ? context.getString(id) : null;
    }

    /**
     * The application's meta-data value for the key, or the default when it has none.
     */
    public static String loadMetaData(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A numeric meta-data value is stored as a number, not a string, so getString yields
            // the default for it too.
            if (info.metaData != null) {
                return info.metaData.getString(key, defaultValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return defaultValue;
    }

    /**
     * Resolved by name at runtime, so a renamed or missing resource shows up as 0 instead of
     * failing the build.
     */
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
