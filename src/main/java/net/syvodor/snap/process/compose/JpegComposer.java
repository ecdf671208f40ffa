/*
 * Writes a single-page document as a JPEG. The page's combined image is copied byte for byte to
 * the document file. When the page has a rotation other than 0 or 360 degrees, the copy is
 * decoded, rotated about its centre and compressed back over itself.
 */
package net.syvodor.snap.process.compose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import net.syvodor.snap.Constants;
import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.util.bitmap.BitmapUtils;
import net.syvodor.snap.util.log.Logger;
import net.syvodor.snap.util.log.LoggerProvider;

import org.apache.commons.io.FileUtils;

public class JpegComposer implements Composer {

    private final DocumentStoreStrategy documentStoreStrategy;
    private final PageStoreStrategy pageStoreStrategy;

    @Inject
    public JpegComposer(final DocumentStoreStrategy documentStoreStrategy,
                        final PageStoreStrategy pageStoreStrategy) {
        this.documentStoreStrategy = documentStoreStrategy;
        this.pageStoreStrategy = pageStoreStrategy;
    }

    @Override
    public void composeDocument(final Document document, final Page... pages) throws IOException {
        // Exactly one page is accepted; any other count, including zero, throws
        // IllegalArgumentException before anything is written.
        if (pages.length != 1) {
            throw new IllegalArgumentException("Composer can only take 1 page");
        }

        copyAndRotate(document, pages[0]);
    }

    private final Logger logger = LoggerProvider.getLogger();

    private void copyAndRotate(final Document document, final Page page) throws IOException {
        final File source = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.COMBINED);
        final File destination = documentStoreStrategy.getDocumentFile(document.getId(), document.getName());

        // copy raw jpeg:
        FileUtils.copyFile(source, destination);

        // load bitmap, rotate it and compress back to the file:
        final int degrees = page.getRotationType().getDegrees();
        // The copy already sits at the destination before this block. If decoding, rotating or
        // compressing fails with an IOException or runs out of memory, the error is only logged
        // and the document keeps the unrotated image, whereas a failing copy propagates to the
        // caller.
        if (degrees != 0 && degrees != 360) {
            try {
                final Bitmap bitmap = BitmapFactory.decodeFile(destination.getPath());
                if (bitmap == null) {
                    throw new IOException("Can't decode file into bitmap or path doesn't exist");
                }

                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();

                final Matrix matrix = new Matrix();
                matrix.setRotate(degrees, width/2, height/2);

                final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                // The source is recycled before compressing so that only the rotated bitmap stays
                // in memory; at 90 degrees a 4000 x 3000 image becomes 3000 x 4000.
                bitmap.recycle();

                BitmapUtils.compress(rotated, Bitmap.CompressFormat.JPEG, Constants.JPEG_QUALITY, destination);
                rotated.recycle();
            } catch (OutOfMemoryError | IOException e) {
                // rotation is skipped if there was not enough memory or the file couldn't be processed
                logger.logException(e);
            }
        }
    }

}
