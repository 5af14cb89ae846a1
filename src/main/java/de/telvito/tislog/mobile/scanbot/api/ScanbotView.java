/*
 * Hosts a camera preview whose code lives in a separately installed package with the same signing
 * certificate, reached only through reflection. initialize loads that package's ScanbotAPI class
 * once and caches its Method handles in static fields shared by all instances, and configure
 * passes it the licence key and translations. The constructor then creates the native view and
 * adopts its container, after which addView routes children into that container. Setters forward
 * to the native object and only log failures. The two callback setters register CallbackRunnable
 * instances that read the callback fields back from this view.
 */
package de.telvito.tislog.mobile.scanbot.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.a0;

import java.lang.reflect.Method;

public class ScanbotView extends FrameLayout {
    private static final String LOG_TAG = "ScanbotView";

    /**
     * Context of the companion package, created with its code included so its class loader can
     * load ScanbotAPI.
     */
    public static Context packageContext;
    public static Class scanbotClass;
    /**
     * Last configuration passed to configure; the constructor call that performs the first
     * initialization applies it again.
     */
    public static a0 scanbotConfig;

    public static Method configureMethod, createMethod, onResumeMethod, onPauseMethod;
    public static Method startMethod, setFillMethod, setZoomMethod, setUseFlashMethod, takePictureMethod;
    public static Method getTakenPictureMethod, setTakePictureCallbackMethod, setAutoSnappingCallbackMethod;
    public static Method getContainerViewMethod;

    public FrameLayout containerView;
    public Object nativeView;

    public AutoSnappingCallback autoSnappingCallback;
    public TakePictureCallback takePictureCallback;

    public ScanbotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize returns true only when it performs the first load, so the stored config is
        // replayed at most once, and only if configure ran earlier.
        if (initialize(getContext()) && scanbotConfig != null) {
            ScanbotView.configure(getContext(), scanbotConfig);
        }

        // scanbotClass stays null when the signature check or class loading failed, and the view
        // cannot be built.
        if (scanbotClass == null) {
            throw new IllegalStateException("ScanbotView not initialized");
        } else {
            Object nativeView = null;
            try {
                // create is static, hence the null receiver; this view is passed as the parent
                // ViewGroup.
                nativeView = createMethod.invoke(null, getContext(), packageContext, this);
                this.nativeView = nativeView;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to invoke create", e);
                // On failure nativeView and containerView stay null, so later setters log errors
                // and children are added to this view directly.
                return;
            }

            try {
                this.containerView = (FrameLayout) getContainerViewMethod.invoke(nativeView);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to invoke getContainerView", e);
            }
        }
    }

    /**
     * Stores config for later constructors, loads the API if needed and calls its static configure
     * with a Bundle holding config.b as licenseKey and config.c_2 as translations. Any failure,
     * including a field of the wrong type, is only logged.
     */
    public static void configure(Context context, a0 config) {
        ScanbotView.scanbotConfig = config;

        initialize(context);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("licenseKey", (String) config.b);
            bundle.putBundle("translations", (Bundle) config.c_2);
            configureMethod.invoke(null, context, bundle);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to invoke configure", e);
        }
    }

    /**
     * Loads the Scanbot API class from the companion package; returns false if it was already loaded.
     */
    public static boolean initialize(Context context) {
        // Already loaded, so false tells callers that no new initialization happened.
        if (scanbotClass != null) {
            return false;
        } else {
            try {
                String scanbotPackage = "de.telvito.tislog.mobile.scanbot";
                // Code from the companion package is loaded only if both packages share a signing
                // certificate. Otherwise the SecurityException is caught below and scanbotClass
                // stays null.
                if (context.getPackageManager().checkSignatures(context.getPackageName(), scanbotPackage) != PackageManager.SIGNATURE_MATCH) {
                    throw new SecurityException("Signature of " + scanbotPackage + " does not match the application signature");
                }
                packageContext = context.createPackageContext(scanbotPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                scanbotClass = packageContext.getClassLoader().loadClass("de.telvito.tislog.mobile.scanbot.ScanbotAPI");

                // Each lookup must match a ScanbotAPI signature exactly; a missing one throws
                // NoSuchMethodException, which is logged, and the handles after it stay null.
                configureMethod = scanbotClass.getDeclaredMethod("configure", Context.class, Bundle.class);
                createMethod = scanbotClass.getDeclaredMethod("create", Context.class, Context.class, ViewGroup.class);
                startMethod = scanbotClass.getDeclaredMethod("start");
                onPauseMethod = scanbotClass.getDeclaredMethod("onPause");
                onResumeMethod = scanbotClass.getDeclaredMethod("onResume");
                setFillMethod = scanbotClass.getDeclaredMethod("setFill", Boolean.TYPE);
                setZoomMethod = scanbotClass.getDeclaredMethod("setZoom", Float.TYPE);
                setUseFlashMethod = scanbotClass.getDeclaredMethod("setUseFlash", Boolean.TYPE);
                takePictureMethod = scanbotClass.getDeclaredMethod("takePicture");
                getTakenPictureMethod = scanbotClass.getDeclaredMethod("getTakenPicture");
                setTakePictureCallbackMethod = scanbotClass.getDeclaredMethod("setTakePictureCallback", Runnable.class);
                setAutoSnappingCallbackMethod = scanbotClass.getDeclaredMethod("setAutoSnappingCallback", Runnable.class);
                getContainerViewMethod = scanbotClass.getDeclaredMethod("getContainerView");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to initialize Scanbot", e);
            }

            // Returns true even when loading failed, because failures are only logged.
            return true;
        }
    }

    /**
     * While FrameLayout is still being constructed containerView is null, so children added then
     * go to this view itself. Afterwards every addView overload sends them into the native
     * container.
     */
    @Override
    public final void addView(View child) {
        if (this.containerView != null) {
            this.containerView.addView(child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public final void addView(View child, int index) {
        if (this.containerView != null) {
            this.containerView.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public final void addView(View child, int width, int height) {
        if (this.containerView != null) {
            this.containerView.addView(child, width, height);
        } else {
            super.addView(child, width, height);
        }
    }

    @Override
    public final void addView(View child, ViewGroup.LayoutParams params) {
        if (this.containerView != null) {
            this.containerView.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (this.containerView != null) {
            this.containerView.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public void setAutoSnappingCallback(AutoSnappingCallback callback) {
        this.autoSnappingCallback = callback;
        try {
            // The callback is stored before registering so the runnable finds it when the native
            // view fires; id 0 selects the auto-snapping path.
            setAutoSnappingCallbackMethod.invoke(this.nativeView, new CallbackRunnable(this, 0));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to invoke setAutoSnappingCallback", e);
        }
    }

    public void setFill(boolean fill) {
        try {
            // The boolean is boxed for Method.invoke; a null nativeView makes invoke throw, and
            // that is logged.
            setFillMethod.invoke(this.nativeView, fill);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to invoke setFill", e);
        }
    }

    public void setTakePictureCallback(TakePictureCallback callback) {
        this.takePictureCallback = callback;
        try {
            // Id 1 selects the take-picture path in CallbackRunnable.
            setTakePictureCallbackMethod.invoke(this.nativeView, new CallbackRunnable(this, 1));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to invoke setTakePictureCallback", e);
        }
    }

    public void setUseFlash(boolean useFlash) {
        try {
            setUseFlashMethod.invoke(this.nativeView, useFlash);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to invoke setUseFlash", e);
        }
    }

    public void setZoom(float zoom) {
        try {
            setZoomMethod.invoke(this.nativeView, zoom);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to invoke setZoom", e);
        }
    }
}
