package de.telvito.tislog.mobile.camera.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * FrameLayout, das sich auf ein festes Seitenverhältnis (aspectWidth:aspectHeight) skaliert
 * und seine Kindelemente mit abgerundeten Ecken (Radius 5dp) clippt.
 */
public class AutoFitFrameLayout extends FrameLayout {

    public final Path clipPath = new Path();
    public final RectF clipRect = new RectF();

    // Angestrebtes Seitenverhältnis (0:0 = ignorieren)
    public int aspectWidth = 0;
    public int aspectHeight = 0;

    public AutoFitFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clippt den Canvas mit einem Pfad, um Kinderelemente abgerundet zu zeichnen.
     *
     * @param canvas The canvas to draw into
     */
    @Override
    public final void dispatchDraw(@NonNull Canvas canvas) {
        // Save and restore around the clip so it limits only the children drawn by
        // super.dispatchDraw, not whatever is drawn on the canvas afterwards.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Füllt den Pfad neu mit dem gleichen Radius beim Zeichnen aus, um die Veränderung der Dimensionen zu übernehmen.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        // 5 dp is converted to pixels on every draw so the radius follows display density, e.g. 15
        // px at density 3.0.
        float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // The path is rebuilt from the current size on each draw, and dispatchDraw clips with
        // whatever path was built last.
        clipRect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CCW);
        clipPath.close();

        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Skaliert den View so, dass Elternelement horizontal oder vertikal vollständig ausgefüllt wird,
     * aber nicht darüber hinaussteht.
     *
     * @param widthMeasureSpec  horizontaler, vom Elternelement für den Screen vorgesehener Platz
     * @param heightMeasureSpec vertikaler, vom Elternelement für den Screen vorgesehener Platz
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A 0 in either term turns fitting off and also keeps both divisions below from dividing
        // by zero.
        if (aspectWidth != 0 && aspectHeight != 0) {
            // Wenn zu hoch, anpassen an Breite, sonst an Höhe
            if (availableWidth < availableHeight * aspectWidth / aspectHeight) {
                int adjustedHeight = availableWidth * aspectHeight / aspectWidth;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY);
            } else {
                // Example with 4:3 in a 2000x1000 space: width becomes 1000*4/3 = 1333 and the
                // height spec is left unchanged.
                int adjustedWidth = availableHeight * aspectWidth / aspectHeight;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
