/*
 * Handles images from the camera's ImageReaders for CameraPreviewFragment. In mode 0, the latest
 * JPEG capture becomes a base64 data URL. It is optionally document-scanned, cropped to the
 * visible or scanner region, rotated, scaled down to options.maxWidth/maxHeight and recompressed,
 * and fragment.pluginCall is then resolved or rejected and set to null so it is answered only
 * once. In other modes, YUV preview frames are handed to the scanner executor through
 * DocumentDetectTask. The fragment's scannerBusy flag lets only one frame be processed at a time.
 */
package de.telvito.tislog.mobile.camera.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.util.PluginCallback;
import de.telvito.tislog.mobile.util.SystemHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Handles images of the capture reader (mode 0) and of the document scanner
 * preview reader (any other mode).
 */
public final class ImageSaver implements ImageReader.OnImageAvailableListener {

    public int mode;
    public final CameraPreviewFragment fragment;

    public ImageSaver(CameraPreviewFragment fragment) {
        this.mode = 0;
        this.fragment = fragment;
    }

    public ImageSaver(CameraPreviewFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    /**
     * The marker argument is ignored; this constructor only selects mode 1.
     */
    public ImageSaver(CameraPreviewFragment fragment, Object marker) {
        this(fragment, 1);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        switch (mode) {
            case 0: {
                final Handler cameraHandler = fragment.cameraHandler;
                final DocScannerHelper scanSettings = fragment.scanSettings;

                cameraHandler.removeMessages(3);
                final Activity activity = fragment.getActivity();
                Image image = reader.acquireLatestImage();

                // A null image rejects and clears the pending call, so no later image answers it
                // again.
                if (image == null) {
                    if (fragment.pluginCall != null) {
                        fragment.pluginCall.reject("onImageAvailable(): No image available", null, null);
                        fragment.pluginCall = null;
                    }
                    return;
                }

                // Without a pending call, the image is closed at once so the reader keeps a free
                // buffer for later captures.
                if (fragment.pluginCall == null) {
                    image.close();
                    return;
                }

                if (activity != null) {
                    // ViewStateRunnable(this, 0) is posted before processing, and its counterpart
                    // with 1 is posted after the try/finally, so the second post follows success
                    // and error alike.
                    activity.runOnUiThread(new ViewStateRunnable(this, 0));
                }

                try {
                    final int rotation = fragment.computeImageRotation(fragment.characteristics);

                    // Plane 0 holds the JPEG bytes that BitmapFactory decodes below; when scanning
                    // applies, the warped document replaces them.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    if (scanSettings.enabled && scanSettings.state == 1)
                        buffer = DocScannerHelper.scanDocument(buffer);

                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);

                    Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    Size imageSize = new Size(source.getWidth(), source.getHeight());
                    Rect imageCrop = new Rect(0, 0, imageSize.getWidth(), imageSize.getHeight());
                    Matrix matrix = new Matrix();

                    /* Crop */
                    if (!scanSettings.enabled || scanSettings.state != 1) {
                        // outCrop starts as the sensor active region for the image and is then
                        // narrowed to cropRect, which starts as the region seen by the preview.
                        Rect outCrop = SystemHelpers.activeRegionFor(fragment.characteristics, imageSize);
                        Rect cropRect = SystemHelpers.activeRegionFor(fragment.characteristics, fragment.previewSize);

                        if (scanSettings.enabled && scanSettings.state == 2)
                            cropRect = SystemHelpers.previewToSensor(fragment.characteristics, fragment.previewSize, DocScannerHelper.getCropRect(fragment.previewSize)); /* When using document scanner, ignore full-screen mode */
                        else if (fragment.fullSize) {
                            Rect visibleRect = new Rect();

                            /* Visible size, corrected for display rotation */
                            int viewWidth = fragment.viewWidth;
                            int viewHeight = fragment.viewHeight;

                            // At 90 or 270 degrees the view's width and height are swapped so they
                            // match the camera orientation of previewSize.
                            if (rotation == 90 || rotation == 270) {
                                viewWidth = fragment.viewHeight;
                                viewHeight = fragment.viewWidth;
                            }

                            /* Aspect-crop view-rectangle to camera-aspect */
                            if ((viewWidth * fragment.previewSize.getHeight()) > (viewHeight * fragment.previewSize.getWidth())) {
                                int h = (int) ((viewHeight * fragment.previewSize.getWidth()) / (float) viewWidth);
                                visibleRect.right = fragment.previewSize.getWidth();
                                visibleRect.bottom = (fragment.previewSize.getHeight() + h) / 2;
                                visibleRect.top = (fragment.previewSize.getHeight() - h) / 2;
                                visibleRect.left = 0;
                            } else {
                                int w = (int) ((viewWidth * fragment.previewSize.getHeight()) / (float) viewHeight);
                                visibleRect.right = (fragment.previewSize.getWidth() + w) / 2;
                                visibleRect.bottom = fragment.previewSize.getHeight();
                                visibleRect.top = 0;
                                visibleRect.left = (fragment.previewSize.getWidth() - w) / 2;
                            }

                            /* Recalculate cropping rectangle to preview, then read actual sub-rectangle from image */
                            cropRect = SystemHelpers.previewToSensor(fragment.characteristics, fragment.previewSize, visibleRect);
                        }

                        /* Constrain to actual size */
                        if (outCrop.left < cropRect.left)
                            outCrop.left = cropRect.left;
                        if (outCrop.top < cropRect.top)
                            outCrop.top = cropRect.top;
                        if (outCrop.right > cropRect.right)
                            outCrop.right = cropRect.right;
                        if (outCrop.bottom > cropRect.bottom)
                            outCrop.bottom = cropRect.bottom;

                        /* Map to image pixels and constrain to image-size */
                        imageCrop = SystemHelpers.sensorToImage(fragment.characteristics, imageSize, outCrop);

                        // The mapping to image pixels can land outside the bitmap; each edge is
                        // clamped and the overflow is logged.
                        if (imageCrop.left < 0) {
                            CameraPreviewFragment.logMessage("onImageAvailable(): left < 0: " + imageCrop.left);
                            imageCrop.left = 0;
                        }
                        if (imageCrop.top < 0) {
                            CameraPreviewFragment.logMessage("onImageAvailable(): top < 0: " + imageCrop.top);
                            imageCrop.top = 0;
                        }
                        if (imageCrop.right > source.getWidth()) {
                            CameraPreviewFragment.logMessage("onImageAvailable(): right > bmpWidth: " + imageCrop.right
                                + "; " + source.getWidth());
                            imageCrop.right = source.getWidth();
                        }
                        if (imageCrop.bottom > source.getHeight()) {
                            CameraPreviewFragment.logMessage("onImageAvailable(): bottom > bmpHeight: " + imageCrop.bottom
                                + "; " + source.getHeight());
                            imageCrop.bottom = source.getHeight();
                        }

                        // imageSize now holds the crop size, which the rotation and scaling steps
                        // below work from.
                        imageSize = new Size(imageCrop.width(), imageCrop.height());
                    }

                    /* Rotation and mirroring */
                    if (rotation == 90 || rotation == 270) {
                        matrix.postTranslate(-imageSize.getWidth() / 2, -imageSize.getHeight() / 2);
                        matrix.postRotate(rotation);
                        matrix.postTranslate(imageSize.getHeight() / 2, imageSize.getWidth() / 2);
                        imageSize = new Size(imageSize.getHeight(), imageSize.getWidth());
                    } else if (rotation == 180) {
                        matrix.postTranslate(-imageSize.getWidth() / 2, -imageSize.getHeight() / 2);
                        matrix.postRotate(rotation);
                        matrix.postTranslate(imageSize.getWidth() / 2, imageSize.getHeight() / 2);
                    }

                    /* Scale down image */
                    int maxWidth = fragment.options.maxWidth;
                    int maxHeight = fragment.options.maxHeight;

                    // The limits follow the image orientation. For example, options of 1920x1080
                    // with a 1500x3000 image become 1080x1920; since 0.5 is not above 0.5625,
                    // scale=1920/3000=0.64, which gives 960x1920.
                    if (imageSize.getHeight() > imageSize.getWidth()) {
                        maxWidth = fragment.options.maxHeight;
                        maxHeight = fragment.options.maxWidth;
                    }

                    if (imageSize.getWidth() > maxWidth || imageSize.getHeight() > maxHeight) {
                        float scale;

                        // The side that exceeds its limit by the larger ratio sets a uniform
                        // scale, so both sides fit.
                        if ((imageSize.getWidth() / (float) imageSize.getHeight()) >
                                (maxWidth / (float) maxHeight))
                            scale = maxWidth / (float) imageSize.getWidth();
                        else
                            scale = maxHeight / (float) imageSize.getHeight();

                        matrix.postScale(scale, scale);
                    }

                    // Cropping, rotation and scaling are applied in one createBitmap call with
                    // filtering.
                    source = Bitmap.createBitmap(source, imageCrop.left, imageCrop.top,
                        imageCrop.right - imageCrop.left,
                        imageCrop.bottom - imageCrop.top, matrix, true);

                    ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
                    source.compress(Bitmap.CompressFormat.JPEG, fragment.options.quality, bytesStream);
                    // The bitmap is recycled right after compression; only the JPEG bytes in
                    // bytesStream are used afterwards.
                    source.recycle();

                    if (fragment.pluginCall != null) {
                        JSObject result = new JSObject();
                        result.put("image", "data:image/jpeg;base64," + Base64.encodeToString(bytesStream.toByteArray(), Base64.NO_WRAP));
                        fragment.pluginCall.resolve(result);
                        fragment.pluginCall = null;
                    }
                } catch (Exception err) {
                    Log.e("CameraPreviewFragment", "onImageAvailable(): Error", err);
                    if (fragment.pluginCall != null) {
                        fragment.pluginCall.reject("onImageAvailable(): Error: " + err.getMessage(), null, null);
                        fragment.pluginCall = null;
                    }
                } finally {
                    // The image is closed on every path after acquisition, which returns its
                    // buffer to the reader.
                    image.close();
                }

                if (activity != null) {
                    activity.runOnUiThread(new ViewStateRunnable(this, 1));
                }
                break;
            }

            default: {
                Image img = reader.acquireLatestImage();
                if (img != null) {
                    // Frames that are not YUV_420_888 are closed without detection.
                    if (img.getFormat() != ImageFormat.YUV_420_888)
                        img.close();
                    else {
                        // Frames are also closed when scanning is off or the fragment is hidden,
                        // so the reader is not blocked.
                        if (fragment.scanSettings.enabled && !fragment.scannerBusy && !fragment.hidden) {
                            // scannerBusy is set before the hand-off, so only one frame is in
                            // flight. While it stays set, later frames are closed unprocessed.
                            fragment.scannerBusy = true;
                            PluginCallback runnable = new PluginCallback(this, 6, img);
                            // Without a session, documentFound(null) is called directly on this
                            // thread and no detection runs.
                            if (DocScannerHelper.session == null)
                                runnable.documentFound(null);
                            else {
                                Image.Plane plane1 = img.getPlanes()[0];
                                Image.Plane plane2 = img.getPlanes()[1];
                                Image.Plane plane3 = img.getPlanes()[2];
                                // The image and its three planes go to the scanner's single-thread
                                // executor.
                                DocScannerHelper.executor.submit(new DocumentDetectTask(img, plane1, plane2, plane3, runnable, 1));
                            }
                        } else {
                            img.close();
                        }
                    }
                }
                break;
            }
        }
    }
}
