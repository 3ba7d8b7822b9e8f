/*
 * Exercises the album list under Robolectric. Rows are inserted into the media store through the
 * ContentResolver, the list is opened by pressing the photos or videos button on
 * MediaSelectActivity, and the grid's items, tap intents, check marks and deletions are verified.
 * open stores the built MediaUriListActivity in list, which tap, checked and confirmDelete then
 * act on, so each test calls open before them. stored reads the image rows straight from the
 * resolver to see what a delete actually removed.
 */
package com.velnorel.drone.media_file_list_activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.Constants;
import com.velnorel.drone.FlightHarness;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.mediastorestandin.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaUriListActivityTest {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private ContentResolver resolver;
    private MediaUriListActivity list;

    @Before
    public void setUp() {
        MediaStoreStandIn.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts a row with only a relative path and a display name and returns the new item's URI;
     * the relative path decides whether the app's list includes it.
     */
    private Uri add(Uri collection, String relativePath, String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        return resolver.insert(collection, v);
    }

    /** Presses the album's photos or videos button and opens the list it starts, filled. */
    private RecyclerView open(boolean video, int items) throws Exception {
        // A new MediaSelectActivity is built on every call, so a second open within one test
        // starts from a fresh album screen.
        MediaSelectActivity select = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
        select.findViewById(video ? R.id.btn_videos : R.id.btn_photos).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(MediaUriListActivity.class.getName(), intent.getComponent().getClassName());
        list = Robolectric.buildActivity(MediaUriListActivity.class, intent).setup().get();
        RecyclerView grid = list.findViewById(R.id.file_list_view);
        // The result of this wait is not asserted. On timeout the item-count check below fails
        // instead, and with items at 0 the condition holds at once.
        FlightHarness.runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return grid.getChildCount() >= items; } }, 5000);
        assertEquals(items, grid.getAdapter().getItemCount());
        // The grid must lay its items out four to a row.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        return grid;
    }

    /** Taps the item at position and returns the intent it started (null if none). */
    private Intent tap(RecyclerView grid, int position) throws Exception {
        // The first pause lets the grid bind its rows, because findViewHolderForAdapterPosition
        // returns null for a position with no bound holder. The second pause lets the click finish
        // being handled before the started intent is read.
        FlightHarness.run(100);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        FlightHarness.run(100);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void listsTheAppsMediaNewestFirstAndOpensTheViewer() throws Exception {
        // Six rows: two photos and two videos under the app's own paths, plus one of each
        // elsewhere, so only two show in each list. The row inserted later counts as newer.
        Uri older = add(IMAGES, Constants.getPhotoRelativePath(), "IMG_1.jpg");
        add(IMAGES, "Pictures/Other/", "other.jpg");
        Uri newer = add(IMAGES, Constants.getPhotoRelativePath(), "IMG_2.jpg");
        add(VIDEOS, Constants.getVideoRelativePath(), "VID_0.mp4");
        Uri video = add(VIDEOS, Constants.getVideoRelativePath(), "VID_1.mp4");
        add(VIDEOS, "Movies/Other/", "other.mp4");

        RecyclerView grid = open(false, 2);
        Uri[] expected = {newer, older};
        for (int i = 0; i < 2; i++) {
            Intent view = tap(grid, i);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected[i], view.getData());
            assertEquals("image/*", view.getType());
        }

        grid = open(true, 2);
        // Position 0 of the video list is VID_1, the later of the two app videos.
        Intent view = tap(grid, 0);
        assertEquals(video, view.getData());
        assertEquals("video/*", view.getType());

        // a query the media store refuses leaves the list empty, and nothing reaches RxJava's
        // global error handler (an app crash)
        List<Throwable> uncaught = new ArrayList<>();
        // Any error RxJava would otherwise pass to its global handler is collected here; the
        // finally block restores the default by setting null.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            // Every query on the media authority now throws SecurityException, so the list's load
            // fails.
            ShadowContentResolver.registerProviderInternal(MediaStoreStandIn.AUTHORITY, new MediaStoreStandIn() {
                @Override
                public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                    throw new SecurityException("no permission");
                }
            });
            // Zero items are expected. The extra 500 ms gives a late error time to reach the
            // handler before the collected list is checked to be empty.
            open(false, 0);
            FlightHarness.run(500);
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /**
     * After a short pause, counts visible check marks among the grid's attached child views only,
     * so rows that are not laid out are not counted.
     */
    private int checked(RecyclerView grid) throws Exception {
        FlightHarness.run(100);
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            n += grid.getChildAt(i).findViewById(R.id.media_check_mark).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    /**
     * Rows come back ordered by _id, and each URI is rebuilt as the collection plus its id.
     * Comparing these with the URIs add returned relies on insert giving that same form.
     */
    private List<Uri> stored() {
        List<Uri> uris = new ArrayList<>();
        try (Cursor c = resolver.query(IMAGES, new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) {
                uris.add(Uri.withAppendedPath(IMAGES, c.getString(0)));
            }
        }
        return uris;
    }

    /**
     * Opens the delete confirmation and presses one of its buttons: BUTTON_NEGATIVE must leave
     * every row in place, and BUTTON_POSITIVE removes the selected ones.
     */
    private void confirmDelete(int button) throws Exception {
        list.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        FlightHarness.run(100);
    }

    @Test
    public void editSelectsAllOrNoneAndDeletesTheChosenAfterConfirmation() throws Exception {
        Uri a = add(IMAGES, Constants.getPhotoRelativePath(), "IMG_1.jpg");
        Uri b = add(IMAGES, Constants.getPhotoRelativePath(), "IMG_2.jpg");
        Uri c = add(IMAGES, Constants.getPhotoRelativePath(), "IMG_3.jpg");
        RecyclerView grid = open(false, 3);
        View edit = list.findViewById(R.id.btn_edit), all = list.findViewById(R.id.btn_select_all);

        // Edit mode shows the delete and select-all buttons; select-all then toggles between every
        // row marked and none.
        edit.performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        assertEquals(3, checked(grid));
        all.performClick();
        assertEquals(0, checked(grid));

        // In edit mode a tap marks the row and starts nothing; position 0 holds c because the list
        // is newest first.
        assertNull(tap(grid, 0)); // chooses c, the newest, instead of opening it
        assertEquals(1, checked(grid));
        confirmDelete(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(a, b, c), stored());
        // Only c is removed, the grid drops to two items, and no marks are left.
        confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(a, b), stored());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(0, checked(grid));

        // A second edit click leaves edit mode and hides select-all, so a tap opens an item again,
        // and position 0 is now b.
        edit.performClick();
        assertEquals(View.INVISIBLE, all.getVisibility());
        assertEquals(b, tap(grid, 0).getData());
    }
}
