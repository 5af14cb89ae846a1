/*
 * Marker type for the auto-snapping listener, which CallbackRunnable casts to ScanbotCallbacks.
 */
package de.telvito.tislog.mobile.scanbot.api;

public interface AutoSnappingCallback {
}
