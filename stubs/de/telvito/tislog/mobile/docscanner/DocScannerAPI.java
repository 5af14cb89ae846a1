// Stand-in for the DocScanner companion program (package de.telvito.tislog.mobile.docscanner), which the app finds
// and loads by reflection (camera/preview/DocScannerHelper). It finds a document - a bright quadrilateral on a darker
// ground - in a YUV preview frame or a JPEG picture, and warps a picture's document to an upright rectangle.
package de.telvito.tislog.mobile.docscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class DocScannerAPI {

    public static int API_VERSION = 1;
    public static int MIN_API_VERSION = 1;

    /** The least brightness range of a frame with a document in it. */
    private static final int MIN_CONTRAST = 48;

    public Object createHandle() {
        return new Object();
    }

    public void closeHandle(Object handle) {
    }

    public Point[] findDocumentYUV(Object handle, int width, int height, ByteBuffer y, int yRowStride,
            ByteBuffer u, ByteBuffer v, int uvRowStride, int uvPixelStride) {
        int[] luma = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                luma[row * width + col] = y.get(row * yRowStride + col) & 0xFF;
            }
        }
        return findDocument(luma, width, height);
    }

    public Point[] findDocumentJPEG(Object handle, ByteBuffer jpeg) {
        Bitmap bitmap = decode(jpeg);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
        }
        return findDocument(pixels, width, height);
    }

    /** The document inside the corners (top-left, top-right, bottom-right, bottom-left) as an upright JPEG. */
    public ByteBuffer warpImageJPEG(Object handle, ByteBuffer jpeg, int flags, Point[] corners) {
        if (corners == null) {
            return jpeg.duplicate();
        }
        Bitmap source = decode(jpeg);
        int width = (int) Math.max(distance(corners[0], corners[1]), distance(corners[3], corners[2]));
        int height = (int) Math.max(distance(corners[0], corners[3]), distance(corners[1], corners[2]));
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[] {corners[0].x, corners[0].y, corners[1].x, corners[1].y,
                corners[2].x, corners[2].y, corners[3].x, corners[3].y}, 0,
                new float[] {0, 0, width, 0, width, height, 0, height}, 0, 4);
        Bitmap document = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(document).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return ByteBuffer.wrap(out.toByteArray());
    }

    private static Bitmap decode(ByteBuffer jpeg) {
        ByteBuffer data = jpeg.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * The outermost bright pixels towards each corner, or null when the frame has too little contrast or the
     * bright area covers less than a hundredth of it.
     */
    private static Point[] findDocument(int[] luma, int width, int height) {
        int min = 255;
        int max = 0;
        for (int value : luma) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        if (max - min < MIN_CONTRAST) {
            return null;
        }
        int threshold = (min + max) / 2;
        Point topLeft = null, topRight = null, bottomRight = null, bottomLeft = null;
        int count = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (luma[row * width + col] <= threshold) {
                    continue;
                }
                count++;
                if (topLeft == null || col + row < topLeft.x + topLeft.y) topLeft = new Point(col, row);
                if (topRight == null || col - row > topRight.x - topRight.y) topRight = new Point(col, row);
                if (bottomRight == null || col + row > bottomRight.x + bottomRight.y) bottomRight = new Point(col, row);
                if (bottomLeft == null || row - col > bottomLeft.y - bottomLeft.x) bottomLeft = new Point(col, row);
            }
        }
        if (count * 100 < width * height) {
            return null;
        }
        return new Point[] {topLeft, topRight, bottomRight, bottomLeft};
    }
}
