/*
 * Picks a Composer from the document's file name and hands it the shared storage helpers; each
 * call builds a new composer instance.
 */
package net.syvodor.snap.process.compose;

import java.util.Locale;

import net.syvodor.snap.Constants;
import net.syvodor.snap.entity.Document;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.process.PDFProcessor;

/**
 * Chooses the composer by the document's name: JPEG for .jpg and .jpeg, PDF otherwise.
 */
public class ComposerFactory {

    private final DocumentStoreStrategy documentStoreStrategy;
    private final PageStoreStrategy pageStoreStrategy;
    private final PDFProcessor pdfProcessor;

    public ComposerFactory(DocumentStoreStrategy documentStoreStrategy, PageStoreStrategy pageStoreStrategy,
                           PDFProcessor pdfProcessor) {
        this.documentStoreStrategy = documentStoreStrategy;
        this.pageStoreStrategy = pageStoreStrategy;
        this.pdfProcessor = pdfProcessor;
    }

    public Composer composerForDocument(Document document) {
        // Lowercased with Locale.ROOT, so the suffix check ignores the name's case and does not
        // change with the device's language.
        String name = document.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(Constants.EXTENSION_JPG) || name.endsWith(Constants.EXTENSION_JPEG)) {
            return new JpegComposer(documentStoreStrategy, pageStoreStrategy);
        }
        // Every other name, including one with no extension, falls back to SimpleComposer, the
        // only composer given the PDFProcessor.
        return new SimpleComposer(documentStoreStrategy, pageStoreStrategy, pdfProcessor);
    }
}
