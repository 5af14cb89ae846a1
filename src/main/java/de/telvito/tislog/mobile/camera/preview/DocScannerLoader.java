package de.telvito.tislog.mobile.camera.preview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

/**
 * Finds the separately installed DocScanner program and loads its API. b stays null when the
 * program is not installed or not signed like this app; c and d stay null when its API cannot be loaded.
 */
public final class DocScannerLoader {
    /** The DocScanner package's context. */
    public Object b;
    /** The API class and its instance. */
    public Object c;
    public Object d;
    /** The API holder (DocScannerApi). */
    public Object e;

    public static DocScannerLoader b(FragmentActivity activity) {
        DocScannerLoader loader = new DocScannerLoader();
        try {
            // Its code is loaded only when it is signed with the same certificate as this app.
            String docScannerPackage = "de.telvito.tislog.mobile.docscanner";
            if (activity.getPackageManager().checkSignatures(activity.getPackageName(), docScannerPackage) != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("Signature of " + docScannerPackage + " does not match the application signature");
            }
            Context context = activity.createPackageContext(docScannerPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            loader.b = context;
            Class api = context.getClassLoader().loadClass("de.telvito.tislog.mobile.docscanner.DocScannerAPI");
            Object instance = api.getDeclaredConstructor().newInstance();
            DocScannerApi holder = new DocScannerApi();
            holder.a_2 = api;
            holder.b_2 = instance;
            loader.c = api;
            loader.d = instance;
            loader.e = holder;
        } catch (Exception e) {
            Log.w("DocScannerContainer", "Failed to load DocScanner", e);
        }
        return loader;
    }
}
