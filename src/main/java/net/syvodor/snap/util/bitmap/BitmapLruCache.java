package net.syvodor.snap.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, up to a number of bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Each entry counts its pixel bytes, so maxBytes caps memory rather than the entry count.
        return value.getByteCount();
    }
}
