/*
 * A Robolectric test that saving an image through MediaScanPlugin adds a media store row and
 * copies the file's bytes into it. MediaStoreProvider plays the media store under the authority
 * "media": insert records a copy of the values plus a new temp file and returns a URI whose last
 * segment is the row index, which openFile and update use to find that row and file. The test gets
 * and creates the storage directory, writes 3000 bytes there, calls exeScan, then checks the row's
 * columns and that the provider's file holds the same bytes.
 */
package com.renralia.mediascan.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaScanPluginTest {

    /** The host's media store, which Robolectric lacks: rows of values, each with a file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * rows and files share indexes: the row at index i owns the file at index i.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy is stored so that later changes to the caller's values object do not alter
            // the recorded row.
            rows.add(new ContentValues(values));
            try {
                files.add(File.createTempFile("media", null));
            } catch (java.io.IOException e) {
                // The checked IOException is rethrown unchecked because insert cannot declare it.
                throw new IllegalStateException(e);
            }
            // The first insert gets index 0, so its URI ends in "/0".
            return uri.buildUpon().appendPath(String.valueOf(rows.size() - 1)).build();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "w" or "r", is converted to ParcelFileDescriptor flags; a
            // URI whose last segment is not a number throws NumberFormatException.
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment())),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Given columns are merged into the row, overwriting any that repeat, so the final row
            // reflects both insert and update.
            rows.get(Integer.parseInt(uri.getLastPathSegment())).putAll(values);
            // One changed row is reported, whatever the values.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void savedImageGetsAMediaStoreRowWithItsBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // MediaStore content URIs use the authority "media", so registering the provider there
        // sends the plugin's calls to it.
        MediaStoreProvider media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();

        // The directory is "Shots" under the app's external Pictures folder and must exist after
        // the call.
        String dir = MediaScanPlugin.getPortalStorageDirectory(context, "Shots");
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Shots").getPath(), dir);
        assertTrue(new File(dir).isDirectory());
        // Relative path for the media store, combining the Pictures folder with the subfolder
        // name.
        String relativePath = MediaScanPlugin.getPortalMediaScanDirectory("Shots");
        assertEquals("Pictures/Shots", relativePath);

        File image = new File(dir, "a.jpg");
        byte[] bytes = new byte[3000];
        // Byte i holds i mod 256, so a truncated, shifted or partly copied file fails the
        // comparison.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(image.toPath(), bytes);
        MediaScanPlugin.exeScan(context, image.getPath(), relativePath, "a.jpg");

        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals("a.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/Shots", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // IS_PENDING must end at 0, so the item is not left hidden as pending.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(bytes, Files.readAllBytes(media.files.get(0).toPath()));
    }
}
