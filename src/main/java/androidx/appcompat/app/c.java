package androidx.appcompat.app;

/**
 * The app's small statics, among them the names of its unboxed enums.
 */
public final class c {

    /** The name of a browser download mode: 1 DISABLE, 2 SAVE, 3 OPEN, 4 SAVE_OPEN. */
    public static String m(int mode) {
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
                return null;
        }
    }

    /** The name of a browser keyboard button position: 1 LEFT, 2 CENTER, 3 RIGHT. */
    public static String n(int position) {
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
