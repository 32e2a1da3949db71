/*
 * Every query, insert, delete and update goes straight to the msgs table through the MsgsDBHelper
 * that onCreate creates, so onCreate must run before any of them. Query cursors are registered on
 * CONTENT_URI, and each write calls notifyChange on that same URI, so a cursor handed out earlier
 * is told to reload after any write.
 */
package com.quarifen.voicemailme.MsgsDataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the msgs table of MsgsDBHelper at CONTENT_URI. Every change is notified on CONTENT_URI,
 * so the message list's CursorLoader reloads.
 */
public class MsgsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.quarifen.voicemailme.msgsprovider";
    /**
     * Built from AUTHORITY and the table name; insert appends the new row id to it, giving for
     * example ".../" + TABLE_MSGS + "/42".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MsgsTable.TABLE_MSGS);

    private MsgsDBHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new MsgsDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(MsgsTable.TABLE_MSGS, projection,
                selection, selectionArgs, null, null, sortOrder);
        // Registering on CONTENT_URI ties this cursor to the notifyChange calls made after insert,
        // delete and update.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned for every uri.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + MsgsTable.TABLE_MSGS;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(MsgsTable.TABLE_MSGS, null, values);
        notifyChange();
        // SQLiteDatabase.insert returns -1 when no row was inserted, and that value is appended as
        // it is.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(MsgsTable.TABLE_MSGS, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(MsgsTable.TABLE_MSGS, values, selection,
                selectionArgs);
        notifyChange();
        return count;
    }

    /**
     * A null observer means every observer registered on CONTENT_URI is notified, including the
     * cursors returned by query.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
