package androidx.appcompat.app;

/**
 * Holds a reference to its owner: the Location plugin for its monitor.
 */
public final class q0 {

    public final Object b_2;

    public q0(Object owner) {
        this.b_2 = owner;
    }
}
