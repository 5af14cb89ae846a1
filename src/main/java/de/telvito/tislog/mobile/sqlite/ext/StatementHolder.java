/*
 * Classifies a SQL statement by its first word and owns the compiled statement and cursor that
 * callers attach. close frees whichever of the two is set.
 */
package de.telvito.tislog.mobile.sqlite.ext;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Locale;

/**
 * One prepared statement of a batch. type comes from the first keyword: 1 insert, 2 update or
 * delete, 3 query (everything else runs through the cursor).
 */
public final class StatementHolder {
    public final int type;
    public SQLiteStatement statement;
    public ExtCursor cursor;

    public StatementHolder(SQLiteDatabase db, String sql) {
        // The text is trimmed, split at the first whitespace and upper-cased with the root locale.
        // For example, " insert into t" gives INSERT and type 1, while SELECT or WITH gives 3.
        String keyword = sql.trim().split("\\s", 2)[0].toUpperCase(Locale.ROOT);
        if (keyword.equals("INSERT") || keyword.equals("REPLACE")) {
            type = 1;
        } else if (keyword.equals("UPDATE") || keyword.equals("DELETE")) {
            type = 2;
        } else {
            type = 3;
        }
    }

    public void close() {
        if (statement != null) {
            statement.close();
        }
        if (cursor != null) {
            cursor.release();
        }
    }
}
