/*
 * Builds a PDF with one page per combined page image, writes it to the document's file, and then
 * passes the document and pages on to the PDF processor. Each step runs only if the one before it
 * returned normally.
 */
package net.syvodor.snap.process.compose;

import android.graphics.Rect;
import android.graphics.RectF;

import crl.android.pdfwriter.PDFWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.process.PDFProcessor;
import net.syvodor.snap.util.bitmap.BitmapUtils;
import net.syvodor.snap.util.pdf.PdfUtils;

import org.apache.commons.io.IOUtils;

/**
 * {@link Composer} that writes the combined page images into a PDF document
 * and then hands the document over to the {@link PDFProcessor}.
 */
public class SimpleComposer implements Composer {

    @Inject
    public SimpleComposer(final DocumentStoreStrategy documentStoreStrategy,
                          final PageStoreStrategy pageStoreStrategy,
                          final PDFProcessor pdfProcessor) {
        this.documentStoreStrategy = documentStoreStrategy;
        this.pageStoreStrategy = pageStoreStrategy;
        this.pdfProcessor = pdfProcessor;
    }

    @Override
    public void composeDocument(final Document document, final Page... pages) throws IOException {
        // Only a positive size counts as already written; a size of zero or below lets composing
        // go ahead.
        if (document.getSize() > 0) {
            throw new IOException("Document already exists");
        }

        final PDFWriter pdfWriter = new PDFWriter();
        addPages(pdfWriter, pages);
        writePdf(document, pdfWriter);
        pdfProcessor.processPDF(document, pages);
    }

    private final DocumentStoreStrategy documentStoreStrategy;
    private final PageStoreStrategy pageStoreStrategy;
    private final PDFProcessor pdfProcessor;

    private void addPages(final PDFWriter pdfWriter, final Page[] pages) throws IOException {
        for (final Page page : pages) {
            final String pathToOriginalImage = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.COMBINED).getPath();

            final int widthInPx, heightInPx;
            final Rect imageBounds = BitmapUtils.getBitmapBounds(pathToOriginalImage);
            final int degrees = page.getRotationType().getDegrees();
            // For quarter turns the image's sides are swapped so the page takes the upright
            // orientation: a 3000 x 4000 image at 90 degrees gives a 4000 x 3000 landscape page.
            // Rotations of 0 or 180 keep the sides as they are.
            if (degrees == 90 || degrees == 270) {
                widthInPx = imageBounds.height();
                heightInPx = imageBounds.width();
            } else {
                widthInPx = imageBounds.width();
                heightInPx = imageBounds.height();
            }

            final RectF croppedPage = new RectF(0, 0, widthInPx, heightInPx);
            final RectF targetSize = PdfUtils.defaultPhysicalBounds();
            final RectF box = PdfUtils.fitToPhysicalBounds(croppedPage, targetSize);

            // The box from fitting the page into the default physical bounds is truncated to whole
            // units. The same size is used both for the new page and for the image drawn on it,
            // which keeps its ratio inside that box.
            int width = (int) box.width();
            int height = (int) box.height();

            pdfWriter.newPage(width, height);

            // reset rotation
            pdfWriter.addJPGImageKeepRatio(width, height, -degrees, pathToOriginalImage);
        }

        // Set once after the loop, so it applies to the whole document rather than to one page.
        pdfWriter.setDocumentInfo("/Creator (Gallero for Android)");
    }

    private void writePdf(Document document, PDFWriter pdfWriter) throws IOException {
        File file = documentStoreStrategy.getDocumentFile(document.getId(), document.getName());
        OutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            pdfWriter.write(stream);
            // Flushing the buffer before closeQuietly matters: a flush failure throws, whereas an
            // error while closing would be dropped silently.
            stream.flush();
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
}
