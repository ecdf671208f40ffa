package net.syvodor.snap.process;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.DocumentStoreStrategy;

/**
 * Takes over a PDF document once its file is written: records the file's size on the document,
 * which marks it as written.
 */
public class PDFProcessor {

    private final DocumentStoreStrategy documentStoreStrategy;

    public PDFProcessor(DocumentStoreStrategy documentStoreStrategy) {
        this.documentStoreStrategy = documentStoreStrategy;
    }

    public void processPDF(Document document, Page... pages) {
        // The file must be written already: File.length gives 0 for a missing file, so the size
        // would then be 0.
        document.setSize(documentStoreStrategy.getDocumentFile(document.getId(), document.getName()).length());
    }
}
