package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the device's Contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Tests and the start register it with Robolectric.setupContentProvider; the app does not.
 * It answers the app's two queries from rows that its caller inserts:
 * - the owner's profile data (ContactsContract.Profile.CONTENT_URI + "/data"): rows inserted there
 *   with mimetype, data1, data2, data3, is_primary and photo_uri, queried with any projection,
 *   selection and sort order over those columns;
 * - a phone lookup (PhoneLookup.CONTENT_FILTER_URI + "/number"): contacts inserted at
 *   ContactsContract.Data.CONTENT_URI with display_name and data1 (the number), matched as
 *   PhoneNumberUtils.compare matches numbers.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table profile_data (_id integer primary key autoincrement, mimetype text,"
                + " data1 text, data2 text, data3 text, is_primary integer default 0, photo_uri text)");
        db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text,"
                + " data1 text)");
        return true;
    }

    private static boolean isProfileData(Uri uri) {
        return uri.getPathSegments().size() == 2 && "profile".equals(uri.getPathSegments().get(0))
                && "data".equals(uri.getPathSegments().get(1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (isProfileData(uri)) {
            return db.query("profile_data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (!"phone_lookup".equals(uri.getPathSegments().get(0))) {
            return null;
        }
        String number = uri.getLastPathSegment();
        MatrixCursor result = new MatrixCursor(projection);
        Cursor contacts = db.query("contacts", null, null, null, null, null, "_id");
        while (contacts.moveToNext()) {
            if (PhoneNumberUtils.compare(number, contacts.getString(contacts.getColumnIndex("data1")))) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = contacts.getString(contacts.getColumnIndexOrThrow(projection[i]));
                }
                result.addRow(row);
            }
        }
        contacts.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(isProfileData(uri) ? "profile_data" : "contacts", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
