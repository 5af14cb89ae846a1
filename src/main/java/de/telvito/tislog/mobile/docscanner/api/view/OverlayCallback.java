package de.telvito.tislog.mobile.docscanner.api.view;

/**
 * Run once when a document stayed still long enough to be captured.
 */
public interface OverlayCallback {
    void onCapture();
}
