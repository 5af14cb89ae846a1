/*
 * load builds a loader and checks that the other package shares this app's signature. It then
 * opens that package's context with its code, loads and instantiates the API class through that
 * context's class loader, and records the class and instance both on the loader and in a new
 * DocScannerApi. Any failure is logged and the partly filled loader is still returned, so callers
 * must null-check its fields.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

/**
 * Finds the separately installed DocScanner program and loads its API. context stays null when the
 * program is not installed or not signed like this app; apiClass and apiInstance stay null when its API cannot be loaded.
 */
public final class DocScannerLoader {
    /** The DocScanner package's context. */
    public Context context;
    /** The API class and its instance. */
    public Class apiClass;
    public Object apiInstance;
    /** The API holder. */
    public DocScannerApi api;

    public static DocScannerLoader load(FragmentActivity activity) {
        DocScannerLoader loader = new DocScannerLoader();
        try {
            // Its code is loaded only when it is signed with the same certificate as this app.
            String docScannerPackage = "de.telvito.tislog.mobile.docscanner";
            // A mismatch, including the case of a package that is not installed, becomes an
            // exception that ends the load before any of that package's code is touched.
            if (activity.getPackageManager().checkSignatures(activity.getPackageName(), docScannerPackage) != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("Signature of " + docScannerPackage + " does not match the application signature");
            }
            Context context = activity.createPackageContext(docScannerPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            // context is set before the class load, so it can be non-null while apiClass and api
            // stay null.
            loader.context = context;
            Class api = context.getClassLoader().loadClass("de.telvito.tislog.mobile.docscanner.DocScannerAPI");
            // This needs a no-argument constructor, and its failures land in the catch below.
            Object instance = api.getDeclaredConstructor().newInstance();
            DocScannerApi holder = new DocScannerApi();
            holder.apiClass = api;
            holder.instance = instance;
            loader.apiClass = api;
            loader.apiInstance = instance;
            loader.api = holder;
        } catch (Exception e) {
            Log.w("DocScannerContainer", "Failed to load DocScanner", e);
        }
        return loader;
    }
}
