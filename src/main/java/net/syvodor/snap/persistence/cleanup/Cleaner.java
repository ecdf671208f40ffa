package net.syvodor.snap.persistence.cleanup;

import io.gallero.sdk.persistence.PageStorage;

import net.syvodor.snap.entity.Page;

import org.apache.commons.io.FileUtils;

/**
 * Removes what the page storage holds for pages that have become part of a document.
 */
public class Cleaner {

    private final PageStorage pageStorage;

    public Cleaner(PageStorage pageStorage) {
        this.pageStorage = pageStorage;
    }

    public void cleanUpPagesData(Page... pages) {
        for (Page page : pages) {
            // Removes the whole page folder; a missing folder or a failed delete is ignored, not
            // thrown.
            FileUtils.deleteQuietly(pageStorage.getPageDir(page.getId()));
        }
    }
}
