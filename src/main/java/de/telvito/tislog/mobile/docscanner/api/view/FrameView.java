/*
 * Draws a closed four-sided outline through its corner points in the app's primary colour, as a 5
 * px stroke over a faint fill of the same colour. Nothing is drawn while the corners are null.
 * setCorners stores new points and schedules a redraw.
 */
package de.telvito.tislog.mobile.docscanner.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import de.telvito.tislog.mobile.vehicleCheck.R;

public class FrameView extends View {
    /**
     * Must be null or hold at least four points; draw reads indices 0 to 3 and ignores any further
     * points.
     */
    public Point[] corners;

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);

        if (corners == null) {
            return;
        }

        // define detection lines
        Path path = new Path();

        Point start = corners[0];
        path.moveTo(start.x, start.y);
        // Joins corners 1, 2 and 3 in order, so the points must go round the shape and not across
        // it, or the lines cross.
        for (int i = 1; i < 4; i++) {
            Point corner = corners[i];
            path.lineTo(corner.x, corner.y);
        }
        // Returns to the first corner to close the outline.
        path.lineTo(start.x, start.y);

        int accentColor = getResources().getColor(R.color.colorPrimary);

        // draw border
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(accentColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);

        canvas.drawPath(path, borderPaint);

        // draw fill

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 50 of 255, about 20 % opacity, lets the camera image show through the fill.
        fillPaint.setAlpha(50);

        canvas.drawPath(path, fillPaint);
    }

    public Point[] getCorners() {
        return corners;
    }

    public void setCorners(Point[] value) {
        // Skips the redraw when the view already shows nothing and nothing is asked for; any other
        // call, even with the same array, stores the value and invalidates.
        if (corners == null && value == null) {
            return;
        }

        corners = value;
        invalidate();
    }
}
