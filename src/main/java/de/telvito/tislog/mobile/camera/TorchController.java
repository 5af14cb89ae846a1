/*
 * Uses the flash of a back-facing camera as a torch through CameraManager. enableTorch finds a
 * camera id on first use, caches it and switches the torch on, and close switches it off. torchOn
 * guards both directions, so close only touches cameraManager after enableTorch has set it.
 */
package de.telvito.tislog.mobile.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

public final class TorchController implements AutoCloseable
{
    public final Context context;
    public CameraManager cameraManager;

    public String cameraId;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public CameraDevice cameraDevice;
    /**
     * Set only after setTorchMode(true) returns, and cleared only after setTorchMode(false)
     * returns.
     */
    public boolean torchOn = false;

    public TorchController(AppCompatActivity activity)
    {
        this.context = activity;
    }

    public void enableTorch() throws CameraAccessException
    {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The search runs once and the result is reused; with ids "0" and "1" where "0" faces back
        // and has a flash, "0" is kept and "1" is never queried.
        if (cameraId == null)
        {
            // Pick the first back-facing camera that has a flash unit
            for (var id : cameraManager.getCameraIdList())
            {
                var characteristics = cameraManager.getCameraCharacteristics(id);
                var facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK)
                    continue;

                var flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash == null || !flash)
                    continue;

                cameraId = id;
                break;
            }
        }

        if (cameraId == null)
        {
            throw new IllegalStateException("No camera found");
        }

        if (!torchOn)
        {
            cameraManager.setTorchMode(cameraId, true);
            torchOn = true;
        }
    }

    @Override
    public void close()
    {
        // Errors, including the missing-id case below, are logged rather than thrown; torchOn
        // stays true on failure, so a later close tries again.
        try
        {
            if (torchOn)
            {
                if (cameraId == null)
                {
                    throw new IllegalStateException("No camera found");
                }
                cameraManager.setTorchMode(cameraId, false);
                torchOn = false;
            }
        } catch (Exception e)
        {
            Log.e("CameraTorch", "Failed to close", e);
        }
    }
}
