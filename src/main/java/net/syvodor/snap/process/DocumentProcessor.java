/*
 * Turns a document draft into a stored document. processDocument first makes sure the document
 * directory exists. When the document has no size yet, it runs each page through the PageProcessor
 * and writes a rotated, scaled JPEG thumbnail from the first page's bitmap. A Composer picked by
 * the ComposerFactory then writes the document file from the pages. Afterwards the monitor is
 * notified, the shared bitmap cache is emptied, the Cleaner is handed the pages, and the result
 * carries the document, its pages and the file path from the store strategy.
 */
package net.syvodor.snap.process;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;

import net.syvodor.snap.Constants;
import net.syvodor.snap.R;
import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.cleanup.Cleaner;
import net.syvodor.snap.process.compose.Composer;
import net.syvodor.snap.process.compose.ComposerFactory;
import net.syvodor.snap.process.util.DocumentDraft;
import net.syvodor.snap.util.bitmap.BitmapLruCache;
import net.syvodor.snap.util.bitmap.BitmapUtils;
import net.syvodor.snap.util.log.Logger;
import net.syvodor.snap.util.log.LoggerProvider;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class DocumentProcessor {

    @Inject
    public DocumentProcessor(final DocumentStoreStrategy documentStoreStrategy,
                             final Resources resources,
                             final BitmapLruCache bitmapCache,
                             final PageProcessor pageProcessor,
                             final ComposerFactory composerFactory,
                             final DocumentProcessingMonitor<Document> documentProcessorMonitor,
                             final Cleaner cleaner) {
        this.documentStoreStrategy = documentStoreStrategy;
        this.bitmapCache = bitmapCache;
        this.pageProcessor = pageProcessor;
        this.composerFactory = composerFactory;
        this.documentProcessingMonitor = documentProcessorMonitor;
        this.cleaner = cleaner;
        this.thumbnailWriter = new ThumbnailWriter(resources, documentStoreStrategy);
    }

    /**
     * The steps run in a fixed order: compose, notify the monitor, then clean up. The monitor
     * therefore only hears about documents whose composing returned without exception, and an
     * IOException from preparing or composing skips both the notification and the cleanup.
     */
    public DocumentProcessingResult processDocument(@NotNull final DocumentDraft documentDraft) throws IOException {
        final Document document = documentDraft.getDocument();
        final Page[] pages = documentDraft.getPages();

        prepareAndCompose(document, pages);

        // notify the monitor that the document has been processed:
        documentProcessingMonitor.onProcessed(document);

        // clean up:
        bitmapCache.evictAll();
        cleaner.cleanUpPagesData(pages);

        // Arrays.asList wraps the same pages array that was just handed to the cleaner, and the
        // file is looked up again from the id and name.
        return new DocumentProcessingResult(document, Arrays.asList(pages),
                documentStoreStrategy.getDocumentFile(document.getId(), document.getName()));
    }

    private final DocumentStoreStrategy documentStoreStrategy;
    private final BitmapLruCache bitmapCache;
    private final PageProcessor pageProcessor;
    private final ComposerFactory composerFactory;
    private final DocumentProcessingMonitor<Document> documentProcessingMonitor;
    private final Cleaner cleaner;

    private final ThumbnailWriter thumbnailWriter;
    private final Logger logger = LoggerProvider.getLogger();

    private void prepareAndCompose(final Document document, final Page[] pages) throws IOException {
        // ensure dir for this document has been created:
        documentStoreStrategy.ensureDocumentDirectory(document.getId());

        // process all pages if the document has not been written yet:
        if (document.getSize() < 0) {
            for (int i = 0; i < pages.length; i++) {
                final Page page = pages[i];
                // Only the first page is flagged (i == 0) when calling processPage. Its returned
                // bitmap is the only one used, as the thumbnail source, and only if
                // BitmapUtils.isBitmapValid accepts it, so a failed first page just leaves no
                // thumbnail.
                final Bitmap bitmap = pageProcessor.processPage(page, i == 0);

                if (i == 0 && BitmapUtils.isBitmapValid(bitmap)) {
                    // create and save thumbnail of the first page (rotated)
                    thumbnailWriter.saveThumbnail(document, page, bitmap);
                }
            }
        }

        // append pages to document, i.e. save as PDF or JPG:
        final Composer composer = composerFactory.composerForDocument(document);
        logger.d("Processing", "(" + document.getName() + ") Using composer: " + composer.getClass().getSimpleName());
        composer.composeDocument(document, pages);
    }

    private static class ThumbnailWriter {

        private final Resources resources;
        private final DocumentStoreStrategy documentStoreStrategy;

        ThumbnailWriter(final Resources resources, final DocumentStoreStrategy documentStoreStrategy) {
            this.resources = resources;
            this.documentStoreStrategy = documentStoreStrategy;
        }

        private void saveThumbnail(final Document document, final Page page, final Bitmap bitmap) throws IOException {
            // getDimension yields pixels as a float and the cast truncates, so 96.7 px becomes 96.
            final int thumbnailSize = (int) resources.getDimension(R.dimen.document_thumbnail_size);
            saveScaledJpeg(page.getRotationType().getDegrees(), thumbnailSize, bitmap, documentStoreStrategy.getThumbnailFile(document.getId()));
        }

        private void saveScaledJpeg(final int rotation, final int size, final Bitmap origin, final File destination) throws FileNotFoundException {
            // Scales the longer side to size: a 4000 x 3000 bitmap with size 200 gives 200 / 4000
            // = 0.05, so the thumbnail comes out 200 x 150, or 150 x 200 after a 90 degree
            // rotation, since createBitmap sizes the result to the transformed bounds.
            final float scaleFactor = (float) size / (float) Math.max(origin.getWidth(), origin.getHeight());
            final Matrix matrix = new Matrix();
            // The rotation about the centre is applied before the scale, so the factor computed
            // from the unrotated sides still bounds the longer side after rotating.
            matrix.preRotate(rotation, origin.getWidth() / 2, origin.getHeight() / 2);
            matrix.postScale(scaleFactor, scaleFactor);
            final Bitmap scaled = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            final FileOutputStream fos = new FileOutputStream(destination);
            try {
                scaled.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_QUALITY, fos);
            } finally {
                // Closing quietly in finally releases the file whether or not compress throws, and
                // any error raised while closing is dropped.
                IOUtils.closeQuietly(fos);
            }
        }

    }

}
