/*
 * Loads the FLIRAPI class by reflection from a separately installed package, only when its
 * signature matches this app's, and keeps that class, its package context and the looked-up
 * methods in static fields shared by all instances. Loading happens once per process, either in
 * applyConfig or in the first constructor, which also applies a config stored earlier. Each view
 * then asks the API to create its own view object with this layout as parent, and takes the
 * container layout the API returns. Later added children are placed into that container. Failures
 * are logged and leave the view empty.
 */
package de.telvito.tislog.mobile.flir.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class FLIRView extends FrameLayout {

    /**
     * Context of the other package; its class loader supplies apiClass.
     */
    public static Context appContext;
    public static Class apiClass;

    /**
     * Kept statically so the first constructed view can apply a config that was set before
     * loading.
     */
    public static FLIRConfig config;
    public static Method createMethod;
    public static Method configureMethod;
    public static Method startMethod;
    public static Method onPauseMethod;
    public static Method onResumeMethod;
    public static Method takePictureMethod;
    public static Method getTakenPictureMethod;
    public static Method getTakenPictureDataMethod;
    public static Method setTakePictureCallbackMethod;
    public static Method getContainerViewMethod;


    /**
     * Null until getContainerView succeeds; while null, every addView override falls back to this
     * layout.
     */
    public FrameLayout containerView;

    /**
     * Object returned by create; used as the receiver for the instance methods of the API.
     */
    public Object flirView;
    public TakePictureCallback takePictureCallback;

    public FLIRView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // initialize returns true only on the call that attempts loading, so the stored config
            // is applied here at most once, and not again when applyConfig already did the
            // loading.
            if(initialize(getContext()) && config != null) {
                applyConfig(getContext(), config);
            }
        } catch (Exception e) {
            Log.e("FLIRView", "Failed to invoke init or create", e);
            return;
        }

        // Still null here when loading failed, since initialize catches and logs its own errors.
        if(apiClass == null) {
            Log.e("FLIRView", "FLIRView not initialized");
            return;
        }

        try {
            // create is invoked statically, with this view's context, the other package's context
            // and this layout as parent.
            flirView = createMethod.invoke(null, getContext(), appContext, this);
        } catch (Exception e) {
            Log.e("FLIRView", "Failed to invoke create", e);
            return;
        }

        try {
            containerView = (FrameLayout)getContainerViewMethod.invoke(flirView);
        } catch (Exception e) {
            Log.e("FLIRView", "Failed to invoke getContainerView", e);
        }
    }

    /**
     * Stores the config, loads the API if needed and passes the config as a Bundle to the static
     * configure method; errors, including a failed load, are only logged.
     */
    public static void applyConfig(Context context, FLIRConfig config){
        FLIRView.config = config;
        initialize(context);
        try {
            configureMethod.invoke(null, context, config.toBundle());
        } catch (Exception e) {
            Log.e("FLIRView", "Failed to invoke configure", e);
        }
    }

    /**
     * Returns false when the class is already loaded. Otherwise it tries to load and returns true
     * even when that fails; fields after the failing step then stay null.
     */
    public static boolean initialize(Context context) {
        if(apiClass != null) {
            return false;
        }

        try {
            // Loads code from the other installed package, only when it is signed with the same
            // certificate as this app. This throws if that package is missing or signed by others,
            // and the error is logged below.
            String flirPackage = "de.telvito.tislog.mobile.flir";
            if (context.getPackageManager().checkSignatures(context.getPackageName(), flirPackage) != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("Signature of " + flirPackage + " does not match the application signature");
            }
            // CONTEXT_INCLUDE_CODE is needed so the returned context's class loader can load
            // classes of that package.
            appContext = context.createPackageContext(flirPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            apiClass = appContext.getClassLoader().loadClass("de.telvito.tislog.mobile.flir.FLIRAPI");
            // Each lookup uses exact parameter types; a mismatch throws NoSuchMethodException,
            // which is caught below and leaves this and later method fields null.
            configureMethod = apiClass.getDeclaredMethod("configure", Context.class, Bundle.class);

            createMethod = apiClass.getDeclaredMethod("create", Context.class, Context.class, ViewGroup.class);
            startMethod = apiClass.getDeclaredMethod("start");
            onPauseMethod = apiClass.getDeclaredMethod("onPause");
            onResumeMethod = apiClass.getDeclaredMethod("onResume");
            takePictureMethod = apiClass.getDeclaredMethod("takePicture");
            getTakenPictureMethod = apiClass.getDeclaredMethod("getTakenPicture");
            getTakenPictureDataMethod = apiClass.getDeclaredMethod("getTakenPictureData");
            setTakePictureCallbackMethod = apiClass.getDeclaredMethod("setTakePictureCallback", Runnable.class);
            getContainerViewMethod = apiClass.getDeclaredMethod("getContainerView");
        } catch (Exception e) {
            Log.e("FLIRView", "Failed to initialize FLIR", e);
        }
        return true;
    }

    @Override
    public final void addView(View view) {
        if(containerView != null){
            containerView.addView(view);
        } else {
            super.addView(view);
        }
    }

    @Override
    public final void addView(View view, int index) {
        if(containerView != null){
            containerView.addView(view, index);
        } else {
            super.addView(view, index);
        }
    }

    @Override
    public final void addView(View view, int width, int height) {
        if(containerView != null){
            containerView.addView(view, width, height);
        } else {
            super.addView(view, width, height);
        }
    }

    @Override
    public final void addView(View view, ViewGroup.LayoutParams params) {
        if(containerView != null) {
            containerView.addView(view, params);
        } else {
            super.addView(view, params);
        }
    }

    @Override
    public final void addView(View view, int index, ViewGroup.LayoutParams params) {
        if(containerView != null) {
            containerView.addView(view, index, params);
        } else {
            super.addView(view, index, params);
        }
    }

    /**
     * The Java callback is stored before registration, so it is in place when the API runs the
     * Runnable; a failed registration is only logged and the callback stays stored.
     */
    public void setTakePictureCallback(TakePictureCallback takePictureCallback) {
        this.takePictureCallback = takePictureCallback;
        try {
            setTakePictureCallbackMethod.invoke(flirView, (Runnable) () -> onPictureTaken());
        } catch (Exception e) {
            Log.e("FLIRView", "Failed to invoke setTakePictureCallback", e);
        }
    }

    /**
     * Reports ok as true on every call; does nothing when no callback is set.
     */
    private void onPictureTaken() {
        if(takePictureCallback != null) {
            takePictureCallback.onPictureTaken(true);
        }
    }
}
