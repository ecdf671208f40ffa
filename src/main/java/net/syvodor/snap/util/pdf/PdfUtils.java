package net.syvodor.snap.util.pdf;

import android.graphics.RectF;

public final class PdfUtils {

    private PdfUtils() {
    }

    /**
     * An A4 page in PDF units (1/72 inch).
     */
    public static RectF defaultPhysicalBounds() {
        // 595 x 842 points is 210 x 297 mm at 72 points per inch.
        return new RectF(0, 0, 595, 842);
    }

    /**
     * The page scaled, keeping its aspect ratio, to the largest size that fits the target.
     */
    public static RectF fitToPhysicalBounds(RectF pixelPage, RectF target) {
        // Example: a 1000 x 2000 page into 595 x 842 takes min(0.595, 0.421) = 0.421, giving 421 x
        // 842.
        float scale = Math.min(target.width() / pixelPage.width(), target.height() / pixelPage.height());
        return new RectF(0, 0, pixelPage.width() * scale, pixelPage.height() * scale);
    }
}
