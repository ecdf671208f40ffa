/*
 * Static helpers for bitmaps: they read an image file's pixel size without decoding its pixels,
 * render a drawable into a new ARGB_8888 bitmap, check that a bitmap is usable, and write a bitmap
 * to a file in a chosen format.
 */
package net.syvodor.snap.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The pixel size of an image file, read from its header.
     */
    public static Rect getBitmapBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeFile allocates no pixels and returns null. It only fills
        // outWidth and outHeight from the header.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * A new bitmap of the drawable at its intrinsic size (1 pixel a side where it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable without an intrinsic size reports -1, and createBitmap rejects any side below
        // 1, so each side is floored at 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    public static void compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File destination)
            throws IOException {
        // The stream is closed whether compress returns or throws.
        try (FileOutputStream out = new FileOutputStream(destination)) {
            bitmap.compress(format, quality, out);
        }
    }
}
