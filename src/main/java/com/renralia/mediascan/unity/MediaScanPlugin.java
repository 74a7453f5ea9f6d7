/*
 * Builds the directory paths used when saving an image and forwards scan requests to MediaScan.
 * Both path methods choose their root by API level, so their results match MediaScan's own split
 * at Android Q.
 */
package com.renralia.mediascan.unity;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.renralia.mediascan.MediaScan;

import java.io.File;

public class MediaScanPlugin {

    public static String getPortalStorageDirectory(Context context, String dirName) {
        final String root;
        // From Q on, the image goes under the app's external Pictures directory; below Q, it goes
        // under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
        } else {
            root = Environment.getExternalStorageDirectory().getPath();
        }

        File file = new File(root, dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    public static String getPortalMediaScanDirectory(String dirName) {
        final String root;
        // From Q on, this yields a relative path such as Pictures/dirName, which MediaScan stores
        // as RELATIVE_PATH. Below Q, it equals the absolute directory from
        // getPortalStorageDirectory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root = Environment.DIRECTORY_PICTURES;
        } else {
            root = Environment.getExternalStorageDirectory().getPath();
        }

        File file = new File(root, dirName);
        return file.getPath();
    }

    public static void exeScan(Context context, final String path, final String relativePath, final String name) {
        MediaScan.exeScan(context, path, relativePath, name);
    }
}
