/*
 * Opens the app-private SQLite file reporting.db at schema version 1 through SQLiteOpenHelper. On
 * first use it creates two tables: reporting for log entries and statistics for timestamped
 * reason/data records.
 */
package de.telvito.tislog.mobile.reporting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ReportingDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "reporting.db";

    public ReportingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. values is quoted with backticks
        // because VALUES is an SQL keyword.
        db.execSQL("CREATE TABLE reporting (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER,level INTEGER,tags TEXT,module TEXT,function TEXT,text TEXT,error_code TEXT,`values` TEXT)");

        db.execSQL("CREATE TABLE statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER,reason TEXT,data TEXT)");
    }

    /**
     * With the version fixed at 1 this never runs, so raising DATABASE_VERSION without steps here
     * leaves existing tables as they are.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
