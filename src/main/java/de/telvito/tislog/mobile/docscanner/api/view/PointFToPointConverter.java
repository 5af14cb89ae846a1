/*
 * Animation type converter that turns a float point into an integer Point by truncating each
 * coordinate toward zero, e.g. (3.7, -2.9) becomes (3, -2).
 */
package de.telvito.tislog.mobile.docscanner.api.view;

import android.animation.TypeConverter;
import android.graphics.Point;
import android.graphics.PointF;

public final class PointFToPointConverter extends TypeConverter<PointF, Point> {

    public PointFToPointConverter() {
        super(PointF.class, Point.class);
    }

    @Override
    public final Point convert(PointF value) {
        return new Point((int) value.x, (int) value.y);
    }
}
