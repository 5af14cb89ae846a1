/*
 * Animation property where get returns the Point itself and set copies x and y into it, so an
 * animator moves that Point object in place.
 */
package de.telvito.tislog.mobile.docscanner.api.view;

import android.graphics.Point;
import android.util.Property;

public final class PointProperty extends Property<Point, Point> {

    public PointProperty() {
        super(Point.class, "this");
    }

    @Override
    public final Point get(Point object) {
        return object;
    }

    @Override
    public final void set(Point object, Point value) {
        object.x = value.x;
        object.y = value.y;
    }
}
