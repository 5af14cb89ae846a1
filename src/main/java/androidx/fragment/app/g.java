package androidx.fragment.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Finds the separately installed DocScanner program and loads its API. b stays null when the
 * program is not installed or not signed like this app; c and d stay null when its API cannot be loaded.
 */
public final class g {
    /** The DocScanner package's context. */
    public Object b;
    /** The API class and its instance. */
    public Object c;
    public Object d;
    /** The API holder (com.getcapacitor.d). */
    public Object e;

    public static g b(FragmentActivity activity) {
        g loader = new g();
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
            com.getcapacitor.d holder = new com.getcapacitor.d();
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
