/*
 * Inflates the overlay layout and holds the state of one detection pass: the frame view that draws
 * the outline, the message text, an animator, the frame size and transform, the latest and
 * previous corners with their times, and a capture flag. reset cancels any running animator,
 * clears the drawn outline, hides the message and returns the corner, timing and capture fields to
 * their starting values. The size, transform and callback are kept by reset and change only
 * through their setters.
 */
package de.telvito.tislog.mobile.docscanner.api.view;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.telvito.tislog.mobile.vehicleCheck.R;

public class DocScannerOverlayView extends FrameLayout {
    public final FrameView frameView;
    public final TextView messageView;

    public OverlayCallback callback;

    /**
     * Only this class's reset cancels it here; it is set to null afterwards so a second reset
     * finds nothing to cancel.
     */
    public AnimatorSet animator;

    public Size size;
    public Matrix transform;
    public Point[] corners;
    /**
     * Zero is the starting value, and reset restores it.
     */
    public long lostTime = 0;
    /**
     * Starts false and is set back to false by reset.
     */
    public boolean captureTriggered = false;

    public Point[] lastCorners;
    public long lastFrameTime;

    public void setSize(Size value) {
        this.size = value;
    }

    public void setTransform(Matrix value) {
        this.transform = value;
    }

    public void setCallback(OverlayCallback callback) {
        this.callback = callback;
    }

    public DocScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);

        View view = LayoutInflater.from(context).inflate(R.layout.view_overlay, this, true);

        frameView = view.findViewById(R.id.view_frame);
        messageView = view.findViewById(R.id.txt_overlay);
    }

    public final void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // When the frame view holds no corners this does nothing; otherwise the outline is removed
        // and a redraw is scheduled.
        frameView.setCorners(null);

        messageView.setText("");
        // GONE rather than INVISIBLE, so the empty message takes no room in the layout.
        messageView.setVisibility(View.GONE);

        corners = null;
        lostTime = 0;
        lastCorners = null;
        lastFrameTime = 0;
        captureTriggered = false;
    }
}
