package androidx.appcompat.app;

/**
 * The app's small statics that R8 parked under an appcompat name.
 */
public final class c {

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
