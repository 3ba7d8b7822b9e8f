/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not
 * have. Compiled with the tests and the start only, never with the app. It serves the image and
 * video tables (content://media/<volume>/images/media[/<id>] and .../video/media[/<id>], any
 * volume name, e.g. "external" or "external_primary", sharing one table) from an in-memory SQLite
 * database, with one file per row in a temporary folder for openFile. Like the real provider,
 * collection queries leave out rows with is_pending = 1 unless the query asks for them
 * (MediaStore.QUERY_ARG_MATCH_PENDING or the "includePending" URI parameter); item URIs always
 * reach their row. Queries on other media tables (e.g. thumbnails) return null.
 */
package com.velnorel.mediastorestandin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStoreStandIn extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;
    private static final String[] TABLES = {"images", "video"};
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, "
            + "mime_type TEXT, relative_path TEXT, volume_name TEXT, _data TEXT, _size INTEGER, title TEXT, "
            + "date_added INTEGER, date_modified INTEGER, date_taken INTEGER, date_expires INTEGER, "
            + "is_pending INTEGER NOT NULL DEFAULT 0, width INTEGER, height INTEGER, duration INTEGER, "
            + "orientation INTEGER";

    private SQLiteDatabase db;
    private File fileDir;

    /** Installs the provider under Robolectric and returns it (call from a Robolectric test or run). */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (" + COLUMNS + ")");
        }
        File base = getContext() != null ? getContext().getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        fileDir = new File(base, "mediastore-standin-" + System.identityHashCode(this));
        fileDir.mkdirs();
        return true;
    }

    /** The file that holds an item's bytes, or null if the URI names no row. */
    public File getFile(Uri itemUri) {
        String table = findTable(itemUri);
        long id = table == null ? -1 : idOf(itemUri);
        if (id < 0 || !rowExists(table, id)) {
            return null;
        }
        return fileOf(table, id);
    }

    @Override
    public String getType(Uri uri) {
        String table = findTable(uri);
        if (table == null) {
            return null;
        }
        long id = idOf(uri);
        if (id < 0) {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + ("images".equals(table) ? "image" : "video");
        }
        Cursor c = db.query(table, new String[]{"mime_type"}, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal cancellationSignal) {
        if (args == null) {
            return query(uri, projection, null, null, null, false);
        }
        return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                args.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT) == MediaStore.MATCH_INCLUDE);
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                         boolean includePending) {
        // other media tables (e.g. the thumbnails Glide asks for) are not kept: no cursor
        String table = findTable(uri);
        if (table == null) {
            return null;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        if (idOf(uri) < 0 && !includePending && !"1".equals(uri.getQueryParameter("includePending"))) {
            where = where == null ? "is_pending=0" : where + " AND is_pending=0";
        }
        Cursor cursor = db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        if (idOf(uri) >= 0) {
            throw new IllegalArgumentException("insert into an item URI: " + uri);
        }
        ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
        row.remove("_id");
        addMissingColumns(table, row);
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        if (!row.containsKey("relative_path")) {
            row.put("relative_path", "images".equals(table) ? "Pictures/" : "Movies/");
        }
        // The volume segment is stored as given, so a row inserted under "external" reports
        // volume_name "external"; Android instead stores the actual volume, such as
        // "external_primary".
        row.put("volume_name", uri.getPathSegments().get(0));
        long id = db.insertOrThrow(table, null, row);
        File file = fileOf(table, id);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues data = new ContentValues();
        data.put("_data", file.getAbsolutePath());
        db.update(table, data, "_id=?", new String[]{String.valueOf(id)});
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        notifyChange(itemUri);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        ContentValues row = new ContentValues(values);
        row.remove("_id");
        if (row.size() == 0) {
            return 0;
        }
        addMissingColumns(table, row);
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = db.update(table, row, where, args.toArray(new String[0]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query(table, new String[]{"_id"}, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        int count = db.delete(table, where, whereArgs);
        for (Long id : ids) {
            fileOf(table, id).delete();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFile(uri);
        if (file == null) {
            throw new FileNotFoundException("no such item: " + uri);
        }
        return ParcelFileDescriptor.open(file, modeBits(mode));
    }

    /** "r" reads; any mode with "w" opens read/write, truncating for "w" and "wt", appending for "wa". */
    private static int modeBits(String mode) {
        if (mode == null || "r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if (!mode.contains("w")) {
            throw new IllegalArgumentException("bad mode: " + mode);
        }
        // Every write mode opens read/write here. Android's ParcelFileDescriptor.parseMode opens
        // "w" and "wa" write-only, and gives read/write only to modes with "r", such as "rw" and
        // "rwt".
        int bits = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        if ("w".equals(mode) || mode.contains("t")) {
            bits |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        if (mode.contains("a")) {
            bits |= ParcelFileDescriptor.MODE_APPEND;
        }
        return bits;
    }

    /** Joins the caller's selection with the item id (if any); values go into args. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        long id = idOf(uri);
        if (id < 0) {
            return selection == null || selection.trim().isEmpty() ? null : selection;
        }
        args.add(String.valueOf(id));
        return selection == null || selection.trim().isEmpty() ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    /** content://media/<volume>/(images|video)/media[/<id>] -> table name, else null. */
    private static String findTable(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (AUTHORITY.equals(uri.getAuthority()) && (s.size() == 3 || s.size() == 4) && "media".equals(s.get(2))
                && Arrays.asList(TABLES).contains(s.get(1))) {
            return s.get(1);
        }
        return null;
    }

    private static String tableOf(Uri uri) {
        String table = findTable(uri);
        if (table == null) {
            throw new IllegalArgumentException("unknown URI: " + uri);
        }
        return table;
    }

    /** The row id of an item URI, -1 for a collection URI. */
    private static long idOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 4) {
            return -1;
        }
        try {
            return Long.parseLong(s.get(3));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad item id: " + uri);
        }
    }

    private boolean rowExists(String table, long id) {
        Cursor c = db.query(table, new String[]{"_id"}, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private File fileOf(String table, long id) {
        return new File(fileDir, table + "-" + id);
    }

    /** Columns the fixed set lacks are added, so any MediaColumns value can be stored. */
    private void addMissingColumns(String table, ContentValues values) {
        Set<String> known = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                known.add(c.getString(1).toLowerCase());
            }
        } finally {
            c.close();
        }
        for (String key : values.keySet()) {
            if (!known.contains(key.toLowerCase())) {
                if (!key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    throw new IllegalArgumentException("bad column: " + key);
                }
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
