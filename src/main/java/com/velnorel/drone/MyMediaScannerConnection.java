/*
 * Publishes finished photo and video files to the device gallery. With legacy storage, scanFile
 * hands the paths to the system media scanner. Otherwise one background thread walks the paths in
 * order, waits through waitForWirtenCompleted until each file's size settles, and copies jpg, jpeg
 * and mp4 files into MediaStore via saveMediaToGallery. That copy inserts a pending row, streams
 * the bytes in, then clears the pending flag, so the gallery never lists a half-written item.
 */
package com.velnorel.drone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 *  保存媒体文件到系统相册
 * */
public class MyMediaScannerConnection {

    /**
     * In legacy storage mode the system scanner indexes files in place. Otherwise each jpg or mp4
     * file is copied into MediaStore on a background thread and the original is deleted once the
     * copy is saved, so the listener is only used in legacy mode.
     */
    public static void scanFile(Context context, final String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {

        if (Constants.isUseExternalStorageLegacy()) {
            MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
        } else {
            // Without legacy storage, copy the files into the MediaStore ourselves.
            if (paths == null) {
                // A null array is a no-op here, whereas the legacy branch passes it straight
                // through.
                return;
            }
            // All files share a single new thread and are handled in order, so a slow file delays
            // the rest; the caller returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < paths.length; ++i) {
                        File file = new File(paths[i]);

                        if (file.exists()) {
                            // Waiting first keeps a file that is still being written from being
                            // copied part-way.
                            waitForWirtenCompleted(file);
                            String fullPath = file.getAbsolutePath();
                            String lowpath = fullPath.toLowerCase();
                            boolean saved = false;
                            // Matches on the suffix of the lowercased path, so "IMG.JPG" counts;
                            // any other extension leaves saved false and the file is kept.
                            if (lowpath.endsWith("jpg") || lowpath.endsWith("jpeg")) {
                                saved = saveMediaToGallery(context, file, Constants.getPhotoRelativePath(), "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            } else if (lowpath.endsWith("mp4")) {
                                saved = saveMediaToGallery(context, file, Constants.getVideoRelativePath(), "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            }
                            // 保存后将文件删除
                            if (saved) {
                                file.delete();
                            }
                        } else {
                            Log.e("MyMediaScanner", "Save Media:file not exists ");
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Returns once the length is unchanged across one 100 ms sleep; there is no upper bound on
     * waiting while the file keeps growing.
     */
    private static void waitForWirtenCompleted(File file) {
        if (!file.exists()) {
            return;
        }
        long lastFileSize;
        do {
            lastFileSize = file.length();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop keeps polling.
                e.printStackTrace();
            }
        } while (lastFileSize != file.length());
    }

    //插入System库中; true once the copy is saved
    public static boolean saveMediaToGallery(Context context, File file, String relativePath, String mimeType, Uri externalContent) {
        if (!file.exists()) {
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // MediaStore dates are in seconds, so the millisecond timestamp is divided by 1000: 5,500
        // ms becomes 5.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // A pending row is hidden from other apps until the flag is cleared after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final ContentResolver resolver = context.getContentResolver();

        final Uri uriSavedMedia = resolver.insert(externalContent, values);

        try {
            try (OutputStream os = resolver.openOutputStream(uriSavedMedia);
                 InputStream inputStream = new FileInputStream(file)) {

                byte[] buf = new byte[4096];

                int len;
                // Copies in 4 KB chunks until read returns -1 at end of file.
                while (true) {
                    len = inputStream.read(buf);
                    if (len > 0) {
                        os.write(buf, 0, len);
                    }
                    if (len <= 0)
                        break;
                }
            }
            // Reuses values so that only these two columns are updated: clearing IS_PENDING
            // publishes the item, and a null DATE_EXPIRES removes any expiry set while it was
            // pending.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(uriSavedMedia, values, null, null);
            return true;
        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            resolver.delete(uriSavedMedia, null, null);

            Log.e("MyMediaScanner", "Save Media Exception:" + e.toString());
        }
        return false;
    }
}
