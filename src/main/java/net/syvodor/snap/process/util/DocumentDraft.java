/*
 * Pairs a document with the pages to compose into it; the varargs array is kept as passed, so
 * getPages returns the caller's own array.
 */
package net.syvodor.snap.process.util;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;

/**
 * A document about to be composed, with its pages.
 */
public class DocumentDraft {

    private final Document document;
    private final Page[] pages;

    public DocumentDraft(Document document, Page... pages) {
        this.document = document;
        this.pages = pages;
    }

    public Document getDocument() {
        return document;
    }

    public Page[] getPages() {
        return pages;
    }
}
