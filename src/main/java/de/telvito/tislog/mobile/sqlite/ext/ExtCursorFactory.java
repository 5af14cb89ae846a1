/*
 * Given to SQLiteDatabase as a cursor factory, so every query it runs returns an ExtCursor that
 * keeps its query object.
 */
package de.telvito.tislog.mobile.sqlite.ext;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public final class ExtCursorFactory implements SQLiteDatabase.CursorFactory {
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        return new ExtCursor(driver, editTable, query);
    }
}
