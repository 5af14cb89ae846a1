package de.telvito.tislog.mobile.docscanner.api.view;

/**
 * Declares no methods; the overlay only stores it through setCallback.
 */
public interface OverlayCallback {
}
