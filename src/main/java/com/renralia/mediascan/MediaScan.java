package com.renralia.mediascan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies or registers a saved image with the device media store so gallery apps can see it.
 */
public class MediaScan {

    public static void exeScan(Context context, final String path, final String relativePath, final String name) {
        // API 29 is where MediaStore RELATIVE_PATH and IS_PENDING exist; older devices scan the
        // file where it already sits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exeScanWithContentResolver(context, path, relativePath, name);
        } else {
            exeScanWithMediaScanner(context, path);
        }
    }

    private static void exeScanWithMediaScanner(Context context, final String path) {
        // The MIME type passed here is image/png while the content resolver branch writes
        // image/jpeg, so the two paths label the same file differently.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[] {"image/png"}, null);
    }

    /**
     * Inserts a pending MediaStore row, copies the bytes at path into it, then clears the pending
     * flag. relativePath is relative to the primary external volume, as returned by
     * getPortalMediaScanDirectory.
     */
    private static void exeScanWithContentResolver(Context context, final String path, final String relativePath, final String name) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        Uri collection;

        //Save the file name
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);

        //Setting MIME type
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        //Set to PENDING if you want other applications to ignore it until processing is complete.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        //Save image specified in RELATIVE_PATH
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

        //Save to a specified directory for external use.
        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        //Get a URI to write to.
        Uri item = resolver.insert(collection, values);

        // insert can return null, in which case this call fails before any copying happens. The
        // descriptor is closed when the copy ends, whether or not it succeeded.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(item, "w", null)) {
            FileDescriptor targetFd = pfd.getFileDescriptor();

            InputStream inputStream = new FileInputStream(path);
            OutputStream outputStream = new FileOutputStream(targetFd);
            BufferedInputStream inBuff = new BufferedInputStream(inputStream);
            BufferedOutputStream outBuff = new BufferedOutputStream(outputStream);

            byte[] data = new byte[1024];
            int read = 0;
            // read returns -1 at end of file; a zero-length read would just write nothing and loop
            // again.
            while ((read = inBuff.read(data, 0, 1024)) >= 0) {
                outBuff.write(data, 0, read);
            }

            outBuff.flush();

            // If an IOException is thrown mid-copy these closes are skipped, and the entry is
            // deleted instead of being made visible.
            inBuff.close();
            outBuff.close();
        } catch (IOException e) {
            e.printStackTrace();
            resolver.delete(item, null, null);
            return;
        }

        //Clear the PENDING and update the file after the file has been written.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(item, values, null, null);
    }

}
