/*
 * Immutable holder of two PointF references; the constructor stores the given points, not copies,
 * so changing a PointF afterwards changes the segment.
 */
package net.syvodor.snap.lib.detector;

import android.graphics.PointF;

/**
 * A line segment between two points.
 */
public class Line2D {

    private final PointF start;
    private final PointF end;

    public Line2D(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }
}
