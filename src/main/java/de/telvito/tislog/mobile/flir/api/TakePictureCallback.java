/*
 * Listener that FLIRView calls when the FLIR API runs its picture callback, with ok set to true by
 * that caller.
 */
package de.telvito.tislog.mobile.flir.api;

public interface TakePictureCallback {
    void onPictureTaken(boolean ok);
}
