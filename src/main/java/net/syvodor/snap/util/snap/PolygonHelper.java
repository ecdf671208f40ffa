package net.syvodor.snap.util.snap;

import android.graphics.PointF;

import java.util.List;

import net.syvodor.snap.lib.detector.Line2D;

/**
 * Converts a polygon and lines between 0..1 coordinates and the pixels of the displayed image.
 * Points are changed in place, so the caller's point objects stay shared.
 */
public class PolygonHelper {

    /**
     * Both are 0 until setImageSize is called. Scaling then gives 0, and converting back divides
     * by 0.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * @param width  displayed image width in pixels
     * @param height displayed image height in pixels
     */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void getDrawingPolygon(List<PointF> normalizedPolygon, List<PointF> corners) {
        // Stops at the shorter list; extra points in either list are left as they are.
        for (int i = 0; i < corners.size() && i < normalizedPolygon.size(); i++) {
            // Example: (0.5, 0.25) on an 800 x 600 image becomes (400, 150).
            corners.get(i).set(normalizedPolygon.get(i).x * imageWidth, normalizedPolygon.get(i).y * imageHeight);
        }
    }

    public void getPolygonFromDrawingPolygon(List<PointF> corners, List<PointF> polygon) {
        for (int i = 0; i < corners.size() && i < polygon.size(); i++) {
            // x and y are floats, so this division keeps fractions: 400 / 800 gives 0.5.
            polygon.get(i).set(corners.get(i).x / imageWidth, corners.get(i).y / imageHeight);
        }
    }

    /**
     * Scales lines given in 0..1 coordinates to image pixels.
     */
    public List<Line2D> scaleLines(List<Line2D> lines) {
        // The lines are changed in place, and the same list is returned.
        for (Line2D line : lines) {
            line.getStart().set(line.getStart().x * imageWidth, line.getStart().y * imageHeight);
            line.getEnd().set(line.getEnd().x * imageWidth, line.getEnd().y * imageHeight);
        }
        return lines;
    }
}
