/*
 * Receives contour detection results and draws the detected outline scaled to the view.
 * handleResult stores the polygon and whether the result was OK, then calls postInvalidate. Its
 * fields are volatile, so handleResult may run off the UI thread. onDraw fills, then strokes, the
 * closed path in the OK colours or the default ones.
 */
package net.syvodor.snap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

import net.syvodor.snap.camera.ContourDetectorFrameHandler;
import net.syvodor.snap.lib.detector.DetectionResult;

/**
 * Draws the document outline detected in the camera frames, in the OK colours while the detection
 * is good.
 */
public class PolygonView extends View implements ContourDetectorFrameHandler.ResultHandler {

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeColor = Color.WHITE;
    private int strokeColorOK = Color.GREEN;
    private int fillColor = Color.TRANSPARENT;
    private int fillColorOK = Color.TRANSPARENT;
    /**
     * Volatile because handleResult writes these while onDraw reads them on the UI thread; it
     * starts as an empty list, so nothing is drawn before the first result.
     */
    private volatile List<PointF> polygon = Collections.emptyList();
    private volatile boolean ok;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke.setStyle(Paint.Style.STROKE);
        // The default width is 3 dp converted to pixels; setStrokeWidth instead takes a raw pixel
        // value.
        stroke.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        fill.setStyle(Paint.Style.FILL);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeColorOK(int strokeColorOK) {
        this.strokeColorOK = strokeColorOK;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        stroke.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public void setFillColorOK(int fillColorOK) {
        this.fillColorOK = fillColorOK;
        invalidate();
    }

    @Override
    public boolean handleResult(ContourDetectorFrameHandler.DetectedFrame detectedFrame) {
        polygon = detectedFrame.polygon;
        // Every result other than OK, including the OK_BUT values, uses the default colours.
        ok = detectedFrame.detectionResult == DetectionResult.OK;
        postInvalidate();
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into a local, so the whole draw uses one list even if handleResult replaces it
        // meanwhile.
        List<PointF> points = polygon;
        if (points.isEmpty()) {
            return;
        }
        Path path = new Path();
        // Points are normalised to 0..1 and scaled by the view size; for example, (0.5, 0.25) in a
        // 400x800 view becomes (200, 200).
        path.moveTo(points.get(0).x * getWidth(), points.get(0).y * getHeight());
        for (PointF point : points.subList(1, points.size())) {
            path.lineTo(point.x * getWidth(), point.y * getHeight());
        }
        // Closing joins the last point to the first, so four points give four edges.
        path.close();
        fill.setColor(ok ? fillColorOK : fillColor);
        stroke.setColor(ok ? strokeColorOK : strokeColor);
        // The fill is drawn first, so the outline stays on top of it.
        canvas.drawPath(path, fill);
        canvas.drawPath(path, stroke);
    }
}
