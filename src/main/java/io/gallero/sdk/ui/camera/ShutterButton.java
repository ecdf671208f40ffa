/*
 * Draws the shutter as a stroked ring and a filled disc centred in the view, sized from the
 * shorter side. Mode and colour setters all invalidate so the next onDraw picks up the change.
 * Until showAutoButton is called, the manual colours are used.
 */
package io.gallero.sdk.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shutter: an outer ring and an inner disc, in the colours of the automatic or the manual
 * style; dimmed while disabled.
 */
public class ShutterButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int autoOuterColor = Color.WHITE;
    private int autoInnerColor = Color.GREEN;
    private int manualOuterColor = Color.WHITE;
    private int manualInnerColor = Color.LTGRAY;
    /**
     * Chooses between the automatic and the manual colour pair in onDraw. It starts false.
     */
    private boolean auto;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAutoButton() {
        auto = true;
        invalidate();
    }

    public void showManualButton() {
        auto = false;
        invalidate();
    }

    public void setShutterButtonAutoOuterColor(int color) {
        autoOuterColor = color;
        invalidate();
    }

    public void setShutterButtonAutoInnerColor(int color) {
        autoInnerColor = color;
        invalidate();
    }

    public void setShutterButtonManualOuterColor(int color) {
        manualOuterColor = color;
        invalidate();
    }

    public void setShutterButtonManualInnerColor(int color) {
        manualInnerColor = color;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled buttons are drawn at 40% opacity and enabled ones at full opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example for a 120x90 view: radius 45, ring width 7.5. The ring is stroked at radius
        // 41.25, so it spans 37.5 to 45. The disc has radius 30, leaving a 7.5 gap between disc
        // and ring.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float ring = radius / 6;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(auto ? autoOuterColor : manualOuterColor);
        // A stroke is centred on its path, so subtracting half the ring width keeps the ring's
        // outer edge inside the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ring / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(auto ? autoInnerColor : manualInnerColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - 2 * ring, paint);
    }
}
