package net.syvodor.snap.entity;

import java.util.List;

/**
 * The pages snapped in one session, under the name the documents made from them are to get.
 */
public class SnappingDraft {

    private final String documentName;
    private final List<Page> pages;

    public SnappingDraft(String documentName, List<Page> pages) {
        this.documentName = documentName;
        // The list is kept as given, not copied, so the caller's later changes show through
        // getPages, getPage and size.
        this.pages = pages;
    }

    public String getDocumentName() {
        return documentName;
    }

    public List<Page> getPages() {
        return pages;
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    public int size() {
        return pages.size();
    }
}
