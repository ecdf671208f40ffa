/*
 * Immutable bundle for a processed document: the document, the pages it was made from and the
 * written file. All three are kept as given, so the pages list is shared with the caller, not
 * copied.
 */
package net.syvodor.snap.process;

import java.io.File;
import java.util.List;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;

/**
 * A stored document, the pages it was made of and its file.
 */
public class DocumentProcessingResult {

    private final Document document;
    private final List<Page> pages;
    private final File documentFile;

    public DocumentProcessingResult(Document document, List<Page> pages, File documentFile) {
        this.document = document;
        this.pages = pages;
        this.documentFile = documentFile;
    }

    public Document getDocument() {
        return document;
    }

    public List<Page> getPages() {
        return pages;
    }

    public File getDocumentFile() {
        return documentFile;
    }
}
