/*
 * Exception for SQLite plugin failures whose message joins the context with the cause's message,
 * plus a helper that turns any Throwable into an error text.
 */
package de.telvito.tislog.mobile.sqlite;

import android.database.SQLException;

import de.telvito.tislog.mobile.util.AppStatics;

public final class SQLitePluginException extends Exception {
    public SQLitePluginException(String message, Exception cause) {
        // With a cause, "Open failed" and the cause message "disk I/O error" give "Open
        // failed;disk I/O error"; with a null cause the message is used alone.
        super(cause != null ? message + ";" + cause.getMessage() : cause != null ? cause.getMessage() : message, cause);
    }

    public static String describe(Throwable throwable) {
        // Plugin and Android SQL exceptions pass their message through unprefixed. Other
        // exceptions are labelled internal and Errors critical, with OutOfMemoryError labelled
        // separately.
        if (!(throwable instanceof SQLitePluginException) && !(throwable instanceof SQLException)) {
            if (throwable instanceof Exception) {
                return "Internal error: " + AppStatics.describe(throwable);
            } else {
                return throwable instanceof OutOfMemoryError ? "Critical out of memory error: " + AppStatics.describe(throwable) : "Critical internal error: " + AppStatics.describe(throwable);
            }
        } else {
            return throwable.getMessage();
        }
    }
}
