package net.syvodor.snap.process.draft;

import net.syvodor.snap.entity.SnappingDraft;
import net.syvodor.snap.process.util.DocumentDraft;

/**
 * Decides which documents the pages of a snapping draft become.
 */
public interface DocumentDraftExtractor {

    /**
     * Returns one entry for each document to compose.
     */
    DocumentDraft[] extract(SnappingDraft draft);
}
