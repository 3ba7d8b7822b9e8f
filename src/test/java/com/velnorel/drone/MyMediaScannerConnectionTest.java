package com.velnorel.drone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnorel.mediastorestandin.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyMediaScannerConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MediaStoreStandIn.register();
    }

    /**
     * Gives repeatable test bytes: byte i is i * seed cut to 8 bits. For example, seed 7 gives 0,
     * 7, 14, and so on, and i = 37 gives 259, which is stored as 3.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * seed);
        }
        return b;
    }

    /** The one published row named name: its relative path, mime type and bytes. */
    private void assertSaved(Uri collection, String name, String relativePath, String mime, byte[] data) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(collection, new String[]{"_id", "relative_path", "mime_type"},
                "_display_name=?", new String[]{name}, null)) {
            // Requires exactly one row, so both a duplicate insert and a missing copy fail here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(relativePath, c.getString(1));
            assertEquals(mime, c.getString(2));
            // The row's content URI is the collection plus its _id, so these are the bytes stored
            // for that row.
            try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(collection, c.getString(0)))) {
                assertArrayEquals(data, in.readAllBytes());
            }
        }
    }

    @Test
    public void copiesJpgAndMp4IntoTheAppFolderAndDeletesTheOriginals() throws Exception {
        File jpg = new File(Constants.getPhotoPath(context), "IMG_1.jpg");
        File mp4 = new File(Constants.getVideoPath(context), "VID_1.mp4");
        // The photo and movie use different seeds and lengths, so a copy that swapped them would
        // fail the byte check.
        byte[] photo = bytes(10000, 7), movie = bytes(9000, 13);
        Files.write(jpg.toPath(), photo);
        Files.write(mp4.toPath(), movie);
        String missing = new File(Constants.getPhotoPath(context), "gone.jpg").getPath();
        File png = new File(Constants.getPhotoPath(context), "IMG_2.png"); // not copied, so kept
        Files.write(png.toPath(), photo);

        // A missing path and a png sit between the two copied files, and the mp4 must still be
        // copied after them.
        MyMediaScannerConnection.scanFile(context, new String[]{jpg.getPath(), missing, png.getPath(), mp4.getPath()}, null, null);
        assertTrue(FlightHarness.runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !jpg.exists() && !mp4.exists(); } }, 5000));
        assertTrue(png.exists());
        assertSaved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_1.jpg", Constants.getPhotoRelativePath(), "image/jpeg", photo);
        assertSaved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_1.mp4", Constants.getVideoRelativePath(), "video/mp4", movie);
    }
}
