/*
 * Paints an enlarged, circular view of the image shown in an EditPolygonImageView, centred on a
 * point that the editor supplies. setupMagnifier links the two views both ways. drawMagnifier and
 * eraseMagnifier set or clear that point and request a redraw. onDraw paints only while a point is
 * set and the image view holds a BitmapDrawable.
 */
package net.syvodor.snap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows, while a corner of the polygon editor is dragged, the image around it twice enlarged, in a
 * circle with a cross at the corner.
 */
public class MagnifierView extends View {

    private static final float ZOOM = 2f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private EditPolygonImageView imageView;
    private PointF point;
    private float imageRotation;

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupMagnifier(EditPolygonImageView imageView) {
        this.imageView = imageView;
        imageView.setMagnifier(this);
    }

    public void setImageRotation(float degrees) {
        imageRotation = degrees;
        invalidate();
    }

    /**
     * @param normalizedPoint the dragged corner, 0..1 of the displayed image
     */
    public void drawMagnifier(PointF normalizedPoint) {
        // The point is copied, so later changes to the caller's PointF do not move the magnifier.
        point = new PointF(normalizedPoint.x, normalizedPoint.y);
        invalidate();
    }

    public void eraseMagnifier() {
        point = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        if (point == null || !(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap image = ((BitmapDrawable) drawable).getBitmap();
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Maps bitmap pixels to this view's pixels: the larger view side over the larger bitmap
        // side, times ZOOM. For a 200-pixel view and a 1000-pixel bitmap, the scale is 2 * 200 /
        // 1000 = 0.4.
        float scale = ZOOM * Math.max(getWidth(), getHeight()) / Math.max(image.getWidth(), image.getHeight());
        canvas.save();
        clip.reset();
        clip.addCircle(radius, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(Color.BLACK);
        // Rotating about the circle centre before translating keeps the magnified point at the
        // centre while the image turns by imageRotation.
        canvas.rotate(imageRotation, radius, radius);
        // Shifts the chosen point, in scaled pixels, to the centre; at (0.5, 0.5) of a 1000x800
        // bitmap with scale 0.4 the shift is radius - 200 and radius - 160.
        canvas.translate(radius - point.x * image.getWidth() * scale, radius - point.y * image.getHeight() * scale);
        canvas.scale(scale, scale);
        canvas.drawBitmap(image, 0, 0, paint);
        canvas.restore();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // Drawn after restore, so the cross is neither clipped nor rotated; each arm spans
        // radius/4 on either side of the centre.
        canvas.drawLine(radius - radius / 4, radius, radius + radius / 4, radius, paint);
        canvas.drawLine(radius, radius - radius / 4, radius, radius + radius / 4, paint);
    }
}
