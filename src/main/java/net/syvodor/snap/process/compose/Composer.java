package net.syvodor.snap.process.compose;

import java.io.IOException;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;

/**
 * Writes the file of a document from the combined images of its pages.
 */
public interface Composer {

    /**
     * Reads each page's COMBINED image, so the pages must have been processed first.
     */
    void composeDocument(Document document, Page... pages) throws IOException;
}
