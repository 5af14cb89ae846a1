package de.telvito.tislog.mobile.audio;

/**
 * Holder of a plugin, an id and a call (the audio open waiting for its player to be prepared).
 */
public final class OpenRequest {
    public final String a_2;
    public final Object b;
    public final Object c;

    public OpenRequest(Object plugin, String id, Object call) {
        this.b = plugin;
        this.a_2 = id;
        this.c = call;
    }
}
