package io.gallero.sdk.util;

import android.graphics.RectF;
import android.view.View;

/**
 * The scale at which an image fits inside a view.
 */
public final class ImageScaleCalculator {

    private ImageScaleCalculator() {
    }

    /**
     * @param degrees 0, or 90 for the image turned by a right angle
     * @return the largest scale at which the image rectangle, turned by the degrees, fits the view
     */
    public static float calculateScale(View view, int degrees, RectF drawableRect) {
        // Any quarter turn (90, 270) swaps width and height. For a 200x100 image turned 90 degrees
        // in a 400x400 view, the scale is min(400/100, 400/200) = 2.
        float width = degrees % 180 == 0 ? drawableRect.width() : drawableRect.height();
        float height = degrees % 180 == 0 ? drawableRect.height() : drawableRect.width();
        return Math.min(view.getWidth() / width, view.getHeight() / height);
    }
}
