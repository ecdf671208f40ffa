/*
 * Overlays an editable four-corner outline on the displayed image and lets touch gestures drag
 * single corners or whole edges. Corners are held in pixels relative to the image's top-left
 * inside the view and are converted from and to the normalized polygon through PolygonHelper. Each
 * Edge references the same PointF objects as the corner list, so moving a corner also moves the
 * ends of its two edges. A dragged edge may snap onto the nearest supplied line of its own
 * orientation, and its ends then stay on the lines of the two neighbouring edges. Quarter-turn
 * rotations rescale the view by factors recomputed whenever the drawable size changes, and handles
 * are drawn with the inverse factor.
 */
package net.syvodor.snap.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.gallero.sdk.GalleroSDKInitializer;
import io.gallero.sdk.util.ImageScaleCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import net.syvodor.snap.R;
import net.syvodor.snap.license.LicenseManager;
import net.syvodor.snap.lib.detector.Line2D;
import net.syvodor.snap.util.bitmap.BitmapUtils;
import net.syvodor.snap.util.snap.PolygonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Shows polygon, if previously set, above the image.
 * The user can drag corners and edges in order to edit enclosed area of the initial polygon.
 * Edges can snap to magnetic lines. Rotation is supported in steps of 90 degrees.
 */
public class EditPolygonImageView extends AppCompatImageView {

    /**
     * Normalized polygon covering the whole image.
     */
    public static final List<PointF> DEFAULT_POLYGON = new ArrayList<PointF>() {
        {
            // The corners run top-left, top-right, bottom-right, bottom-left, which is the same
            // order ensureCornersOrder produces when it sorts by angle in screen coordinates,
            // where y grows downwards.
            add(new PointF(0.f, 0.f));
            add(new PointF(1.f, 0.f));
            add(new PointF(1.f, 1.f));
            add(new PointF(0.f, 1.f));
        }
    };
    /**
     * Sets the size of the corner list, the edge list and every sort and mean loop; the index
     * arithmetic for neighbouring corners assumes exactly four points.
     */
    private static final int CORNERS_COUNT = 4;

    private final Drawable cornerDrawable;
    private final Drawable edgeDrawable;
    private final int edgeColor;
    private final int edgeColorOnLine;
    /**
     * Read with getDimension, so it is in pixels and is compared directly with distances in
     * drawing coordinates.
     */
    private final float magneticLineTreshold;
    private float polygonStrokeWidth;
    /**
     * Side length in pixels of the square around a touch that must contain a handle for that
     * handle to be selected.
     */
    private int handleSize;

    private Paint paint;
    private Paint paintOnLine;
    private Paint handlePaint;
    private Bitmap cornerBitmap;
    private Bitmap edgeBitmap;

    private List<PointF> polygon;
    private PolygonHelper polygonHelper;

    /**
     * The edges reference these same PointF instances, so their identity must be kept;
     * ensureCornersOrder moves them to other slots but never swaps in new objects.
     */
    private List<PointF> corners;
    private List<Edge> edges;

    /**
     * Holds a reference into corners rather than a copy, so writes to it move that corner
     * directly, and the reference stays valid after the list is reordered.
     */
    private PointF selectedCorner;
    private Edge selectedEdge;

    /**
     * Mean of the four corners, refreshed by calculateMedian before each sort and read by the
     * queue's comparator.
     */
    private float medianX, medianY;
    private float offsetX, offsetY;  // image offsets in view (the image is centered)

    private EditPolygonAnimationEndListener editPolygonAnimationEndListener = null;

    private float rotationScale = 1.f;

    /**
     * The Line2D lists supply the endpoints an edge snaps to, and the LineEquation lists supply
     * distances; the snap loop reads both with the same index j.
     */
    private final List<Line2D> horizontalLines2D = new ArrayList<>();
    private final List<Line2D> verticalLines2D = new ArrayList<>();
    private final List<LineEquation> horizontalLines = new ArrayList<>();
    private final List<LineEquation> verticalLines = new ArrayList<>();

    /**
     * Virtual touch point in drawing coordinates. It starts at the grabbed edge's midpoint and
     * shifts by each move delta, so snapping is judged where the midpoint would be rather than
     * where the finger is.
     */
    private PointF finger = new PointF();
    /**
     * Edge endpoints saved before each move so that restoreSelectedEdge can undo it.
     */
    private PointF tmpPointA = new PointF();
    private PointF tmpPointB = new PointF();

    /**
     * Orders corners by their angle around the median point.
     */
    private PriorityQueue<PointF> pointsQueue = new PriorityQueue<>(CORNERS_COUNT, new Comparator<PointF>() {
        @Override
        public int compare(PointF o, PointF o1) {
            // atan2 yields angles in (-π, π]. In screen coordinates the top-left corner, near
            // -135°, therefore sorts first, then top-right near -45°, bottom-right near 45° and
            // bottom-left near 135°.
            return compareAngle(o, o1);
        }

        public int compareAngle(PointF a, PointF b) {
            double aAngle = Math.atan2(a.y - medianY, a.x - medianX);
            double bAngle = Math.atan2(b.y - medianY, b.x - medianX);
            return Double.compare(aAngle, bAngle);
        }
    });

    private float[] imageMatrix = new float[9];
    private RectF touchRect = new RectF();

    /**
     * Both start at -1 so that the first draw with any drawable counts as a size change.
     */
    private int lastKnownImageWidth = -1;
    private int lastKnownImageHeight = -1;
    /**
     * After onImageSizeUpdated, scalePortrait is 1 and scaleLandscape is the view scale needed at
     * 90 or 270 degrees relative to it.
     */
    private float scaleLandscape = 1.f;
    private float scalePortrait = 1.f;

    @Nullable
    private MagnifierView magnifierView;

    public EditPolygonImageView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Construction fails if neither initializer reports that it has run or the license is
        // inactive, so the view cannot be inflated before SDK setup.
        if (!GalleroSDKInitializer.isInitialized() && !net.syvodor.snap.GalleroSDKInitializer.isInitialized()) {
            throw(new IllegalStateException("Gallero SDK is not initialized. Please use GalleroSDKInitializer.class for the first SDK initialization."));
        }
        if (!LicenseManager.getInstance().isLicenseActive()) {
            throw new RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.");
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditPolygonImageView, 0, 0);
        try {
            edgeColor = a.getColor(R.styleable.EditPolygonImageView_edgeColor, 0);
            // Falls back to the normal edge color when no on-line color is given.
            edgeColorOnLine = a.getColor(R.styleable.EditPolygonImageView_edgeColorOnLine, edgeColor);
            cornerDrawable = a.getDrawable(R.styleable.EditPolygonImageView_cornerImageSrc);
            edgeDrawable = a.getDrawable(R.styleable.EditPolygonImageView_edgeImageSrc);
            magneticLineTreshold = a.getDimension(R.styleable.EditPolygonImageView_magneticLineTreshold,
                    getResources().getDimension(R.dimen.magnetic_line_treshold));
            polygonStrokeWidth = a.getDimension(R.styleable.EditPolygonImageView_editPolygonStrokeWidth,
                    getResources().getDimension(R.dimen.polygon_stroke_width));
            handleSize = a.getDimensionPixelSize(R.styleable.EditPolygonImageView_editPolygonHandleSize,
                    getResources().getDimensionPixelSize(R.dimen.edit_polygon_handle_size));
        } finally {
            a.recycle();
        }

        // An empty polygon means nothing is drawn and getPolygon returns this empty list until
        // setPolygon supplies points.
        polygon = Collections.emptyList();
        paint = new Paint();
        paint.setColor(edgeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(polygonStrokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        paintOnLine = new Paint();
        paintOnLine.setColor(edgeColorOnLine);
        paintOnLine.setStyle(Paint.Style.STROKE);
        paintOnLine.setStrokeWidth(polygonStrokeWidth);
        paintOnLine.setAntiAlias(true);
        paintOnLine.setStrokeCap(Paint.Cap.SQUARE);

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setFilterBitmap(true);

        polygonHelper = new PolygonHelper();

        corners = new ArrayList<>();
        for (int i = 0; i < CORNERS_COUNT; i++) {
            corners.add(new PointF());
        }

        edges = new ArrayList<>();
        // Edge i runs from corner i to corner i+1, with startPrev as corner i-1 and endNext as
        // corner i+2, so startPrev–start and end–endNext are the neighbouring edges. For edge 0
        // this gives start 0, end 1, startPrev 3 and endNext 2.
        for (int i = 0; i < corners.size(); i++) {
            Edge edge = new Edge();
            edge.start = corners.get(i);
            edge.end = corners.get((i + 1) % CORNERS_COUNT);
            edge.startPrev = corners.get((i + CORNERS_COUNT - 1) % CORNERS_COUNT);
            edge.endNext = corners.get((i + CORNERS_COUNT - 2) % CORNERS_COUNT);
            edges.add(edge);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The bitmaps exist only between attach and detach, where they are recycled, so handles
        // can be drawn only while the view is in a window.
        cornerBitmap = BitmapUtils.drawableToBitmap(cornerDrawable);
        edgeBitmap = BitmapUtils.drawableToBitmap(edgeDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cornerBitmap.recycle();
        edgeBitmap.recycle();
        // With the listener cleared, an animation that ends after detach notifies nobody.
        editPolygonAnimationEndListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputing after measure picks up the new view width and height, which the offsets and
        // scales depend on.
        onImageSizeUpdated();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Defines normalized polygon.
     *
     * @param polygon - List of coordinates for polygon's corners.
     */
    public void setPolygon(final List<PointF> polygon) {
        // Deferred with post so it runs later on the UI thread; an empty list is ignored and the
        // previous polygon is kept.
        post(new Runnable() {
            @Override
            public void run() {
                if (!polygon.isEmpty()) {
                    EditPolygonImageView.this.polygon = polygon;
                    if (!corners.isEmpty()) {
                        // Fills the pixel corners from the normalized points.
                        polygonHelper.getDrawingPolygon(polygon, corners);
                    }
                    invalidate();
                }
            }
        });
    }

    /**
     * Returns polygon.
     *
     * @return List of points representing polygon.
     */
    public List<PointF> getPolygon() {
        if (!corners.isEmpty() && !polygon.isEmpty()) {
            // Writes the current pixel corners back into the stored normalized list before
            // returning it, so the result reflects the latest drag.
            polygonHelper.getPolygonFromDrawingPolygon(corners, polygon);
        }
        return polygon;
    }

    /**
     * The feature available only for 90°, 180°, 270° rotations.
     *
     * @param degrees - rotation in degrees, a multiple of 90.
     */
    @Override
    public void setRotation(float degrees) {
        // Values that are not multiples of 90 are ignored without any change.
        if (degrees % 90f == 0f) {
            float deltaDegrees = getRotation() - degrees;
            // The helper receives current plus (current − degrees), which is 2·current − degrees.
            // Because 2·current is a multiple of 180, this has the same quarter-turn parity as
            // degrees; for example, going from 90 to 180 passes 0 and selects scalePortrait.
            float rotationScale = getRotationScale(getRotation(), deltaDegrees);
            if (magnifierView != null) {
                magnifierView.setImageRotation(degrees);
            }
            setScaleX(rotationScale);
            setScaleY(rotationScale);
            invalidate();
            // Rotation and scale take effect at once, unlike in the animated rotate methods.
            super.setRotation(degrees);
        }
    }

    /**
     * Defines horizontal and vertical lines which will be used as magnetic lines for drawing polygon.
     *
     * @param horizontalLines - horizontal lines.
     * @param verticalLines - vertical lines.
     */
    public void setLines(final List<Line2D> horizontalLines, final List<Line2D> verticalLines) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Line2D> horizontalLinesClone = new ArrayList<>(horizontalLines.size());
                for (Line2D line : horizontalLines) {
                    horizontalLinesClone.add(new Line2D(new PointF(line.getStart().x, line.getStart().y),
                            new PointF(line.getEnd().x, line.getEnd().y)));
                }
                EditPolygonImageView.this.horizontalLines2D.clear();
                EditPolygonImageView.this.horizontalLines2D.addAll(polygonHelper.scaleLines(horizontalLinesClone));
                EditPolygonImageView.this.horizontalLines.clear();
                for (Line2D horizontalLine : horizontalLinesClone) {
                    LineEquation line = new LineEquation();
                    line.setThroughPoints(horizontalLine.getStart(), horizontalLine.getEnd());
                    EditPolygonImageView.this.horizontalLines.add(line);
                }
                List<Line2D> verticalLinesClone = new ArrayList<>(verticalLines.size());
                for (Line2D line : verticalLines) {
                    verticalLinesClone.add(new Line2D(new PointF(line.getStart().x, line.getStart().y),
                            new PointF(line.getEnd().x, line.getEnd().y)));
                }
                EditPolygonImageView.this.verticalLines2D.clear();
                EditPolygonImageView.this.verticalLines2D.addAll(polygonHelper.scaleLines(verticalLinesClone));
                EditPolygonImageView.this.verticalLines.clear();
                for (Line2D verticalLine : verticalLinesClone) {
                    LineEquation line = new LineEquation();
                    line.setThroughPoints(verticalLine.getStart(), verticalLine.getEnd());
                    EditPolygonImageView.this.verticalLines.add(line);
                }
            }
        });
    }

    /**
     * Defines polygon edge color.
     */
    public void setEdgeColor(int color) {
        paint.setColor(color);
    }

    /**
     * Defines polygon edge color while the polygon edge is snapped to the line.
     */
    public void setEdgeColorOnLine(int color) {
        paintOnLine.setColor(color);
    }

    /**
     * Defines polygon stroke width.
     */
    public void setEdgeWidth(float width) {
        polygonStrokeWidth = width;
        paint.setStrokeWidth(polygonStrokeWidth);
        paintOnLine.setStrokeWidth(polygonStrokeWidth);
    }

    /**
     * Rotates image view and scales it in order to avoid intrusion in its bounds.
     */
    public void rotateClockwise() {
        float currentRotation = getRotation();
        // A rotation left part-way by a running animation is not a multiple of 90, so a second
        // request during the animation is ignored.
        if (currentRotation % 90.0f != 0) {
            return;
        }
        final float rotateBy = 90.0f;
        // The scale is chosen for the target angle so the view rotates and resizes together; from
        // 0 the target is 90, which selects scaleLandscape.
        final float rotationScale = getRotationScale(currentRotation, rotateBy);
        animate()
                .rotationBy(rotateBy)
                .scaleX(rotationScale)
                .scaleY(rotationScale)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (magnifierView != null) {
                            // The magnifier, listener and redraw are updated only after the turn
                            // finishes, using the final rotation.
                            magnifierView.setImageRotation(getRotation());
                        }
                        if (editPolygonAnimationEndListener != null)
                            editPolygonAnimationEndListener.onAnimationEnded();
                        invalidate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Rotates image view counter clockwise and scales it in order to avoid intrusion in its bounds.
     */
    public void rotateCounterClockwise() {
        float currentRotation = getRotation();
        if (currentRotation % 90.0f != 0) {
            return;
        }
        final float rotateBy = -90.0f;
        // Mirrors rotateClockwise with a negative step; from 0 the target is -90, which abs turns
        // into 90, so it also selects scaleLandscape.
        final float rotationScale = getRotationScale(currentRotation, rotateBy);
        animate()
                .rotationBy(rotateBy)
                .scaleX(rotationScale)
                .scaleY(rotationScale)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (magnifierView != null) {
                            magnifierView.setImageRotation(getRotation());
                        }
                        if (editPolygonAnimationEndListener != null)
                            editPolygonAnimationEndListener.onAnimationEnded();
                        invalidate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    private float getRotationScale(float currentRotation, float rotateBy) {
        float rotationScale;
        final int ONE_RIGHT_ANGLE = 90;
        // Chooses the scale by whether the target angle is an even or odd number of quarter turns.
        // For example, 0+90 gives 90/90=1 (odd, landscape), 90+90 gives 180/90=2 (even, portrait),
        // and -90 becomes 90 through abs (landscape).
        if ((Math.abs((currentRotation + rotateBy) % 360f) / ONE_RIGHT_ANGLE) % 2 == 0) {
            rotationScale = scalePortrait;
        } else {
            rotationScale = scaleLandscape;
        }
        return rotationScale;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Checked on every draw because the drawable can be replaced without a new measure pass.
        checkWhetherImageSizeUpdated();

        if (!polygon.isEmpty()) {

            canvas.save();
            // Shifts the canvas so corner coordinates, which are relative to the image's top-left,
            // land on the image as it is shown.
            canvas.translate(offsetX, offsetY);

            // Draw edges
            for (Edge edge : edges) {
                canvas.drawLine(edge.start.x, edge.start.y, edge.end.x, edge.end.y, edge.onLine ? paintOnLine : paint);
            }

            // Draw handles
            if (selectedCorner != null) {

                // Draw selected corner handle
                drawHandle(canvas, selectedCorner, cornerBitmap, 0);

                // Draw magnifier
                canvas.save();
                // Undoes the image offset so the magnifier is drawn in view coordinates.
                canvas.translate(-offsetX, -offsetY);
                //Normalize coordinates
                if (magnifierView != null) {
                    // Divides by the image's shown size, which is the view size minus the centring
                    // margins on both sides; a corner at x=270 in an image shown 540 pixels wide
                    // becomes 0.5.
                    PointF normalizedSelectedCorner = new PointF(
                            selectedCorner.x / (getWidth() - offsetX * 2f),
                            selectedCorner.y / (getHeight() - offsetY * 2f));
                    magnifierView.drawMagnifier(normalizedSelectedCorner);
                }
                canvas.restore();

            } else if (selectedEdge != null) {

                // Draw selected edge midpoint
                drawHandle(canvas, selectedEdge.getMidpoint(), edgeBitmap, selectedEdge.getAngle());

            } else {

                // Draw edges midpoints
                for (Edge e : edges) {
                    // With nothing selected, every edge midpoint and corner gets a handle; during
                    // a drag only the grabbed handle is drawn.
                    drawHandle(canvas, e.getMidpoint(), edgeBitmap, e.getAngle());
                }

                // Draw corners
                for (PointF c : corners) {
                    drawHandle(canvas, c, cornerBitmap, 0);
                }
            }

            canvas.restore();

        }
    }

    private void checkWhetherImageSizeUpdated() {
        Drawable drawable = getDrawable();
        // Only a change in intrinsic size triggers recalculation, so a new drawable of the same
        // size keeps the old offsets and scales.
        if (drawable != null && (drawable.getIntrinsicWidth() != lastKnownImageWidth || drawable.getIntrinsicHeight() != lastKnownImageHeight)) {
            lastKnownImageWidth = drawable.getIntrinsicWidth();
            lastKnownImageHeight = drawable.getIntrinsicHeight();
            onImageSizeUpdated();
        }
    }

    private void drawHandle(Canvas canvas, PointF point, Bitmap handle, float rotationDegrees) {
        canvas.save();
        if (rotationDegrees != 0) {
            // Rotates about the handle's centre so the edge bitmap lines up with the edge, using
            // Edge.getAngle.
            canvas.rotate(rotationDegrees, point.x, point.y);
        }
        // Uses the inverse of the view's current rotation scale so handles keep the same on-screen
        // size; with scaleLandscape 0.75 at 90 degrees, the handle is drawn about 1.33 times
        // larger in view units.
        float reverseScale = 1f / getRotationScale(getRotation(), 0);
        canvas.scale(reverseScale, reverseScale, point.x, point.y);
        // Shifting right by one halves the bitmap's size, which centres the bitmap on the point.
        canvas.drawBitmap(handle,
                point.x - (handle.getWidth() >> 1),
                point.y - (handle.getHeight() >> 1), handlePaint);
        canvas.restore();
    }

    private void keepInsideView(PointF point) {
        // Clamps to the image area in drawing coordinates, from 0 up to the view size minus both
        // centring margins.
        point.set(
                Math.max(0, Math.min(point.x, getWidth() - offsetX * 2)),
                Math.max(0, Math.min(point.y, getHeight() - offsetY * 2)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean consumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Calculate touch rect
                int dps = handleSize >> 1;
                // Builds a handleSize square around the touch and converts it to drawing
                // coordinates by removing the offsets.
                touchRect.set(
                        event.getX() - offsetX - dps,
                        event.getY() - offsetY - dps,
                        event.getX() - offsetX + dps,
                        event.getY() - offsetY + dps);

                // Check corner handles
                for (PointF c : corners) {
                    // Corners are tested first, so when a corner and an edge midpoint both fall
                    // inside the square, the corner is selected.
                    if (touchRect.contains(c.x, c.y)) {
                        selectedCorner = c;
                        invalidate();
                        consumed = true;
                        break;
                    }
                }

                // Check edge handles
                if (!consumed) {
                    for (Edge e : edges) {
                        PointF midpoint = e.getMidpoint();
                        if (touchRect.contains(midpoint.x, midpoint.y)) {
                            selectedEdge = e;
                            selectedEdge.touchX = event.getX();
                            selectedEdge.touchY = event.getY();
                            // The neighbouring edges' lines are fixed at touch down and used for
                            // the whole drag, so the grabbed edge's ends slide along them.
                            selectedEdge.startLine.setThroughPoints(e.start, e.startPrev);
                            selectedEdge.endLine.setThroughPoints(e.end, e.endNext);
                            // Copies the midpoint because getMidpoint returns the edge's reused
                            // PointF.
                            finger.set(midpoint);
                            invalidate();
                            consumed = true;
                            break;
                        }
                    }
                }

                // When nothing is hit, the down event is not consumed, so the framework delivers
                // no further events of this gesture to the view.
                break;
            case MotionEvent.ACTION_MOVE:

                if (selectedCorner != null) {

                    ///// CORNER MOVED //////
                    selectedCorner.set(event.getX() - offsetX, event.getY() - offsetY);
                    keepInsideView(selectedCorner);
                    // Dragging a corner past a neighbour could make the outline cross itself;
                    // re-sorting keeps the corners in angle order around their mean.
                    ensureNoPolygonIntersection();
                    invalidate();

                } else if (selectedEdge != null) {

                    ///// EDGE MOVED //////

                    // Move virtual finger
                    float dx = event.getX() - selectedEdge.touchX;
                    float dy = event.getY() - selectedEdge.touchY;
                    // The delta is measured from the last accepted touch position, so the virtual
                    // point follows the finger's movement.
                    finger.offset(dx, dy);

                    // Save edge points
                    tmpPointA.set(selectedEdge.start);
                    tmpPointB.set(selectedEdge.end);

                    Line2D newEdge = null;
                    double minDistance = Double.MAX_VALUE;
                    double distance;
                    // Only lines of the edge's own orientation are candidates.
                    if (selectedEdge.isHorizontal()) {
                        for (int j = 0; j < horizontalLines.size(); j++) {
                            distance = horizontalLines.get(j).distanceTo(finger);
                            if (distance < minDistance) {
                                minDistance = distance;
                                newEdge = horizontalLines2D.get(j);
                            }
                        }
                    } else {
                        for (int j = 0; j < verticalLines.size(); j++) {
                            distance = verticalLines.get(j).distanceTo(finger);
                            if (distance < minDistance) {
                                minDistance = distance;
                                newEdge = verticalLines2D.get(j);
                            }
                        }
                    }

                    // Snapping requires the nearest line to lie within magneticLineTreshold; with
                    // no lines set, newEdge stays null and the edge moves freely.
                    if (newEdge != null && minDistance < magneticLineTreshold) {
                        // Snap magnetic line
                        selectedEdge.start.set(newEdge.getStart());
                        selectedEdge.end.set(newEdge.getEnd());
                        selectedEdge.onLine = true;
                    } else {
                        // Move edge along with the finger
                        selectedEdge.onLine = false;
                        PointF midpoint = selectedEdge.getMidpoint();
                        // Shifts both ends by the gap between the virtual point and the midpoint,
                        // so the edge keeps its direction and its midpoint lands on the virtual
                        // point.
                        float dfx = finger.x - midpoint.x;
                        float dfy = finger.y - midpoint.y;
                        selectedEdge.start.offset(dfx, dfy);
                        selectedEdge.end.offset(dfx, dfy);
                    }

                    // Check intersections
                    selectedEdge.edgeLine.setThroughPoints(selectedEdge.start, selectedEdge.end);
                    // Each end becomes the crossing of the moved edge's line with the adjacent
                    // edge's line, which keeps the adjacent edges' directions unchanged.
                    PointF start = selectedEdge.edgeLine.intersectWith(selectedEdge.startLine);
                    if (Float.isNaN(start.x) || Float.isNaN(start.y)) {
                        // No intersections -> restore edge and do nothing
                        restoreSelectedEdge();
                        break;
                    }
                    // Copied at once because the second intersectWith call on the same line
                    // overwrites the returned PointF.
                    selectedEdge.start.set(start);
                    PointF end = selectedEdge.edgeLine.intersectWith(selectedEdge.endLine);
                    if (Float.isNaN(end.x) || Float.isNaN(end.y)) {
                        // No intersections -> restore edge and do nothing
                        restoreSelectedEdge();
                        break;
                    }
                    selectedEdge.end.set(end);

                    // Keep inside view
                    keepInsideView(selectedEdge.start);
                    keepInsideView(selectedEdge.end);

                    // Remember last touch position
                    selectedEdge.touchX = event.getX();
                    selectedEdge.touchY = event.getY();

                    invalidate();
                }

                // Move events are consumed even when no handle is selected.
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends any drag and hides the magnifier, whether the gesture finished normally or
                // was cancelled.
                selectedCorner = null;
                selectedEdge = null;
                if (magnifierView != null) {
                    magnifierView.eraseMagnifier();
                }
                consumed = true;
                invalidate();
                break;
            default:
                consumed = super.onTouchEvent(event);
                break;
        }

        return consumed;
    }

    private void restoreSelectedEdge() {
        selectedEdge.start.set(tmpPointA);
        selectedEdge.end.set(tmpPointB);
        // Also resets edgeLine so it matches the restored endpoints.
        selectedEdge.edgeLine.setThroughPoints(selectedEdge.start, selectedEdge.end);
    }

    private void ensureNoPolygonIntersection() {
        calculateMedian();
        boolean cornersShifted = ensureCornersOrder();
        if (cornersShifted) {
            ensureEdgesOrder();
        }
    }

    private boolean ensureCornersOrder() {
        // The four removals below empty the queue again, so it starts empty on each call.
        pointsQueue.addAll(corners);
        boolean shifted = false;
        for (int i = 0; i < CORNERS_COUNT; i++) {
            PointF point = pointsQueue.remove();
            // Compares using PointF.equals; the stored objects are kept and only their slots in
            // the list change.
            if (!point.equals(corners.get(i))) {
                shifted = true;
            }
            corners.set(i, point);
        }
        return shifted;
    }

    private void calculateMedian() {
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < CORNERS_COUNT; i++) {
            PointF point = corners.get(i);
            sumX += point.x;
            sumY += point.y;
        }
        // Dividing by four gives the pivot for the angle sort; for example, the corners of a
        // 100-pixel square at the origin give (50, 50).
        medianX = sumX / CORNERS_COUNT;
        medianY = sumY / CORNERS_COUNT;
    }

    private void ensureEdgesOrder() {
        // Rebinds every edge to the reordered list with the same index pattern the constructor
        // uses, so edge i again runs from corner i to corner i+1.
        for (int i = 0; i < CORNERS_COUNT; i++) {
            Edge edge = edges.get(i);
            edge.start = corners.get(i);
            edge.end = corners.get((i + 1) % CORNERS_COUNT);
            edge.startPrev = corners.get((i + CORNERS_COUNT - 1) % CORNERS_COUNT);
            edge.endNext = corners.get((i + CORNERS_COUNT - 2) % CORNERS_COUNT);
        }
    }

    private void onImageSizeUpdated() {
        if (getDrawable() != null) {

            // Reset first so that an image filling the full width or height gets no margin.
            offsetX = 0;
            offsetY = 0;

            // Get image scale
            getImageMatrix().getValues(imageMatrix);
            Drawable drawable = getDrawable();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            RectF drawableRect = new RectF(0, 0, drawableWidth * getScaleX(), drawableHeight * getScaleY());
            // The fitted scale is computed for 0 and for 90 degrees from the drawable rect.
            scalePortrait = ImageScaleCalculator.calculateScale(this, 0, drawableRect) * getScaleX();
            scaleLandscape = ImageScaleCalculator.calculateScale(this, 90, drawableRect) * getScaleY();
            // Calculate image offset in parent view
            if (drawableWidth * scalePortrait < getWidth()) {
                // Subtraction binds tighter than the shift, so this is half the unused width; a
                // view 1080 pixels wide showing an 800-pixel image gives 280 >> 1 = 140.
                offsetX = getWidth() - (int) (drawableWidth * scalePortrait) >> 1;
            }
            if (drawableHeight * scalePortrait < getHeight()) {
                offsetY = getHeight() - (int) (drawableHeight * scalePortrait) >> 1;
            }
            // Gives PolygonHelper the image's shown pixel size, the same area keepInsideView
            // clamps to.
            polygonHelper.setImageSize((int) (drawableWidth * scalePortrait), (int) (drawableHeight * scalePortrait));
            // Rescales so that at 0 and 180 degrees the view needs no scale, and at 90 or 270
            // degrees it needs the ratio of the two fitted scales.
            scaleLandscape /= scalePortrait;
            scalePortrait = 1;
            // When the view already sits at an odd multiple of 90 degrees, either way round, the new
            // landscape scale is applied at once.
            if (Math.abs(getRotation() / 90) % 2 == 1) {
                setScaleX(scaleLandscape);
                setScaleY(scaleLandscape);
            }
            // Rebuilds the corners from the normalized polygon so they follow the new image size.
            if (!polygon.isEmpty()) {
                polygonHelper.getDrawingPolygon(polygon, corners);
            }
        }
    }

    void setMagnifier(MagnifierView magnifier) {
        this.magnifierView = magnifier;
        invalidate();
    }

    public void setEditPolygonAnimationEndListener(EditPolygonAnimationEndListener editPolygonAnimationEndListener) {
        this.editPolygonAnimationEndListener = editPolygonAnimationEndListener;
    }

    /**
     * A callback interface which will be called when the animation of the EditPolygonImageView ends.
     */
    public interface EditPolygonAnimationEndListener {
        void onAnimationEnded();
    }

    /**
     * Internal class that represents line equation by
     * thru two points.
     */
    private class LineEquation {
        private double lineA;
        private double lineB;
        private double lineC;

        private PointF intersection = new PointF();

        /**
         * Solves the two line equations by Cramer's rule, and parallel lines make the shared
         * denominator zero. The result is written into one reused PointF per equation, so callers
         * must copy it before the next call.
         */
        PointF intersectWith(LineEquation l1) {
            intersection.x = (float) ((this.lineC * l1.lineB - this.lineB * l1.lineC) / (this.lineB * l1.lineA - this.lineA * l1.lineB));
            intersection.y = (float) ((this.lineA * l1.lineC - this.lineC * l1.lineA) / (this.lineB * l1.lineA - this.lineA * l1.lineB));
            return intersection;
        }

        void setThroughPoints(PointF p1, PointF p2) {
            // Produces A·x + B·y + C = 0 through both points; for example, (0,0) and (10,0) give
            // A=0, B=10, C=0.
            lineA = p1.y - p2.y;
            lineB = p2.x - p1.x;
            lineC = (p1.x - p2.x) * p1.y + (p2.y - p1.y) * p1.x;
        }

        double distanceTo(PointF p) {
            // Two equal points give A = B = 0, and in that case the distance is reported as 0.
            if (lineA == 0 && lineB == 0) {
                return 0;
            } else {
                // Computes the point-to-line distance; with the line above, the point (5, 3) gives
                // |30| / 10 = 3.
                return Math.abs(lineA * p.x + lineB * p.y + lineC) / Math.sqrt(lineA * lineA + lineB * lineB);
            }
        }
    }

    /**
     * Internal class that represents a polygon edge.
     */
    private class Edge {
        private PointF start, end;
        private PointF startPrev, endNext;

        /**
         * startLine and endLine are set at touch down from the neighbouring corners, while
         * edgeLine is recomputed on every move.
         */
        private LineEquation edgeLine = new LineEquation();
        private LineEquation startLine = new LineEquation();
        private LineEquation endLine = new LineEquation();

        private PointF midpoint = new PointF();
        private boolean onLine = false;
        /**
         * Last raw view coordinates of the touch, used to compute each move delta.
         */
        private float touchX, touchY;

        float getAngle() {
            // Returns the edge direction in degrees plus 90, which drawHandle uses to turn the
            // edge bitmap; a left-to-right horizontal edge gives 90 and a top-to-bottom vertical
            // edge gives 180.
            return (float) (Math.toDegrees(Math.atan2(end.y - start.y, end.x - start.x)) + 90);
        }

        PointF getMidpoint() {
            // Writes into the edge's own PointF and returns it, so the returned value changes
            // whenever the ends move.
            midpoint.x = (start.x + end.x) / 2;
            midpoint.y = (start.y + end.y) / 2;
            return midpoint;
        }

        boolean isHorizontal() {
            float dy = end.y - start.y;
            // Ties, including a zero-length edge or an edge at exactly 45 degrees, count as
            // vertical.
            return Math.abs(end.x - start.x) > Math.abs(dy);
        }
    }

}
