/*
 * A mutable holder whose fields callers assign directly. The loader sets apiClass and instance,
 * and the Field and Method slots stay null until something assigns them.
 */
package de.telvito.tislog.mobile.camera.preview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The loaded DocScanner API: its class, its instance, and the fields and methods looked up on it
 * once and kept here.
 */
public final class DocScannerApi {
    /** The API class. */
    public Class apiClass;
    /** The API instance. */
    public Object instance;
    /** Fields API_VERSION and MIN_API_VERSION. */
    public Field apiVersion;
    public Field minApiVersion;
    /** Methods createHandle, findDocumentYUV, findDocumentJPEG, warpImageJPEG and closeHandle. */
    public Method createHandle;
    public Method findDocumentYUV;
    public Method findDocumentJPEG;
    public Method warpImageJPEG;
    public Method closeHandle;
}
