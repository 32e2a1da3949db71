/*
 * Holds the msgs table's name, its column-name constants, and the create and upgrade steps that
 * MsgsDBHelper calls. Creation runs one CREATE TABLE statement, and upgrading drops the table and
 * creates it again.
 */
package com.quarifen.voicemailme.MsgsDataBase;

import android.database.sqlite.SQLiteDatabase;

import com.quarifen.voicemailme.utils.LOG;

public class MsgsTable {

    public static final String TABLE_MSGS = "msgs";
    /**
     * "_id" is the id column name that Android cursor adapters expect.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_RECORDED_URI = "recorded_uri";
    /**
     * Stored as text, so SQLite compares these values as strings, not as numbers.
     */
    public static final String COLUMN_RECORDED_TIME_MILLIS = "recorded_time_millis";
    /**
     * Also a text column; the code that writes it decides the values it holds.
     */
    public static final String COLUMN_READ_FLAG = "read_flag";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_MSGS
                    + "("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_PHONE_NUMBER
                    + " text not null, "
                    + COLUMN_RECORDED_URI
                    + " text not null,"
                    + COLUMN_RECORDED_TIME_MILLIS
                    + " text not null,"
                    + COLUMN_READ_FLAG
                    + " text not null"
                    + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        LOG.w(MsgsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Every row is lost on any version change, for example from 1 to 2; IF EXISTS keeps this
        // from failing when the table is missing.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MSGS);
        onCreate(database);
    }
}
