package androidx.appcompat.app;

/**
 * Small shared helpers of the app.
 */
public final class c {

    /** Accepts a value that the app never sets; nothing to do. */
    public static void k(Object value) {
    }

    /** The level a report is stored with. */
    public static int a(int level) {
        return level;
    }

    /** String concatenation of a text and a number. */
    public static String f(String s, int i) {
        return s + i;
    }

    /** The name of a statement type: 1 insert, 2 update, 3 query. */
    public static String p(int type) {
        switch (type) {
            case 1:
                return "INSERT";
            case 2:
                return "UPDATE";
            default:
                return "QUERY";
        }
    }
}
