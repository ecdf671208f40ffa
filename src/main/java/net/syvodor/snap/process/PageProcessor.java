package net.syvodor.snap.process;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import net.syvodor.snap.Constants;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.util.bitmap.BitmapUtils;

/**
 * Prepares a page for composing: its image becomes the page's COMBINED JPEG.
 */
public class PageProcessor {

    private final PageStoreStrategy pageStoreStrategy;

    public PageProcessor(PageStoreStrategy pageStoreStrategy) {
        this.pageStoreStrategy = pageStoreStrategy;
    }

    /**
     * @return the page's image when it is the first page, for the thumbnail; null otherwise
     */
    public Bitmap processPage(Page page, boolean isFirstPage) throws IOException {
        File source = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.ORIGINAL);
        // decodeFile returns null for a missing or unreadable file, which becomes an IOException
        // here.
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
        if (bitmap == null) {
            throw new IOException("Cannot read the image of page " + page.getId());
        }
        // Re-encodes the page to JPEG at the shared quality, whatever its source format.
        BitmapUtils.compress(bitmap, Bitmap.CompressFormat.JPEG, Constants.JPEG_QUALITY,
                pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.COMBINED));
        if (isFirstPage) {
            // Not recycled: the caller now owns this bitmap and must recycle it after use.
            return bitmap;
        }
        // Frees the pixels now rather than at garbage collection, since each page is a full image.
        bitmap.recycle();
        return null;
    }
}
