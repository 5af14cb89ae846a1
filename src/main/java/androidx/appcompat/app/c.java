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
}
