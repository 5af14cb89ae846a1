/*
 * Hands the driver, table and query to SQLiteCursor and keeps the query for rebinding. Owners must
 * call release, not close, to free it.
 */
package de.telvito.tislog.mobile.sqlite.ext;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

/**
 * A cursor whose query stays reachable, so new bindings can be set before each requery().
 */
public final class ExtCursor extends SQLiteCursor {
    public final SQLiteQuery query;

    public ExtCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);
        this.query = query;
    }

    /**
     * Only deactivates, so the cursor that a batch caches per statement runs again; release()
     * really closes it.
     */
    @Override
    public void close() {
        deactivate();
    }

    public void release() {
        // super.close() is the only path here that frees the cursor's window and query.
        super.close();
    }
}
