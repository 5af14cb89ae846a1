package com.getcapacitor;

/**
 * R8's kind class for two objects. Kind 4: the Audio plugin and a player's id, for its "ended"
 * events (a holder only, never run).
 */
public final class l {
    public final int kind;
    public final Object b_2;
    public final Object c_2;

    public l(Object b_2, int kind, Object c_2) {
        this.kind = kind;
        this.b_2 = b_2;
        this.c_2 = c_2;
    }
}
