package net.syvodor.snap.persistence;

import java.io.File;

import io.gallero.sdk.persistence.PageStorage;

import net.syvodor.snap.entity.Page;

/**
 * The images of the pages being composed, in the page storage: ORIGINAL is the page's document
 * image (its original where it has none), COMBINED the JPEG made from it.
 */
public class PageStoreStrategy {

    private final PageStorage pageStorage;

    public PageStoreStrategy(PageStorage pageStorage) {
        this.pageStorage = pageStorage;
    }

    public File getImageFile(String pageId, Page.ImageType type) {
        // Any type other than COMBINED gets the ORIGINAL lookup.
        if (type == Page.ImageType.COMBINED) {
            // Only a path; the file exists once PageProcessor has written it.
            return new File(pageStorage.getPageDir(pageId), "combined.jpg");
        }
        File document = pageStorage.getDocumentImage(pageId);
        return document.exists() ? document : pageStorage.getOriginalImage(pageId);
    }
}
