/*
 * Holds a kind fixed at construction and two untyped values that callers set and read directly.
 */
package androidx.appcompat.widget;

/**
 * A holder of two values; kind 18 is the Scanbot configuration: b the licence key,
 * c_2 the translations Bundle.
 */
public final class a0 {
    public final int a;
    public Object b;
    public Object c_2;

    public a0(int a) {
        this.a = a;
    }
}
