/*
 * Three static mappings from small int codes to names, plus a no-op. statementTypeName never
 * returns null, because any code other than 1 or 2 gives QUERY, which matches StatementHolder's
 * type 3. The other two mappings return null for an unknown code.
 */
package de.telvito.tislog.mobile.util;

/**
 * Small shared helpers of the app.
 */
public final class AppHelpers {

    /** Accepts a value that the app never sets; nothing to do. */
    public static void ignore(Object value) {
    }

    /** The name of a statement type: 1 insert, 2 update, 3 query. */
    public static String statementTypeName(int type) {
        switch (type) {
            case 1:
                return "INSERT";
            case 2:
                return "UPDATE";
            default:
                // This covers 3 and every other value, including 0 and negatives.
                return "QUERY";
        }
    }

    /** The name of a browser download mode: 1 DISABLE, 2 SAVE, 3 OPEN, 4 SAVE_OPEN. */
    public static String downloadModeName(int mode) {
        switch (mode) {
            case 1:
                return "DISABLE";
            case 2:
                return "SAVE";
            case 3:
                return "OPEN";
            case 4:
                return "SAVE_OPEN";
            default:
                // Returns null for 0, 5 or any other unlisted mode, so callers must check the
                // result.
                return null;
        }
    }

    /** The name of a browser keyboard button position: 1 LEFT, 2 CENTER, 3 RIGHT. */
    public static String buttonPositionName(int position) {
        switch (position) {
            case 1:
                return "LEFT";
            case 2:
                return "CENTER";
            case 3:
                return "RIGHT";
            default:
                return null;
        }
    }
}
