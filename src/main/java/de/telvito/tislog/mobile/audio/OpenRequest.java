/*
 * All fields are fixed at construction and typed Object, so whoever takes the request casts plugin
 * and call back to their real types.
 */
package de.telvito.tislog.mobile.audio;

/**
 * Holder of a plugin, an id and a call (the audio open waiting for its player to be prepared).
 */
public final class OpenRequest {
    public final String id;
    public final Object plugin;
    public final Object call;

    public OpenRequest(Object plugin, String id, Object call) {
        this.plugin = plugin;
        this.id = id;
        this.call = call;
    }
}
