/*
 * Opens the app's SQLite database file and hands table creation and upgrades to MsgsTable.
 */
package com.quarifen.voicemailme.MsgsDataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MsgsDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "msgstable.db";
    /**
     * Raising this makes onUpgrade run, and that drops and recreates the msgs table.
     */
    private static final int DATABASE_VERSION = 1;

    // Constructor
    public MsgsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MsgsTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MsgsTable.onUpgrade(db, oldVersion, newVersion);
    }
}
