package de.telvito.tislog.mobile.camera.preview;

/**
 * The loaded DocScanner API: its class, its instance, and the fields and methods looked up on it
 * once and kept here.
 */
public final class DocScannerApi {
    /** The API class. */
    public Object a_2;
    /** The API instance. */
    public Object b_2;
    /** Fields API_VERSION and MIN_API_VERSION. */
    public Object c;
    public Object d;
    /** Methods createHandle, findDocumentYUV, findDocumentJPEG, warpImageJPEG and closeHandle. */
    public Object e;
    public Object f;
    public Object g;
    public Object h;
    public Object i;
}
