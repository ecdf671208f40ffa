/*
 * Turns a snapping draft into one document draft that holds every page. The name gets .jpg only
 * when the SAVE_SINGLE_AS_JPEG preference is on and the draft has exactly one page, otherwise
 * .pdf, and the store strategy makes it unique. A three-page draft named Scan yields Scan.pdf even
 * with the preference on.
 */
package net.syvodor.snap.process.draft;

import android.content.SharedPreferences;

import java.util.UUID;

import javax.inject.Inject;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.OcrStatus;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.entity.SnappingDraft;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.process.util.DocumentDraft;

public class CombinedDocumentDraftExtractor implements DocumentDraftExtractor {

    @Inject
    public CombinedDocumentDraftExtractor(final DocumentStoreStrategy documentStoreStrategy, final SharedPreferences sharedPreferences) {
        this.documentStoreStrategy = documentStoreStrategy;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public DocumentDraft[] extract(final SnappingDraft draft) {
        final boolean saveSingleAsJpeg = sharedPreferences.getBoolean("SAVE_SINGLE_AS_JPEG", false) && draft.size() == 1;
        final String suggestedName = saveSingleAsJpeg ? draft.getDocumentName() + ".jpg" : draft.getDocumentName() + ".pdf";
        final Document document = createDocument(documentStoreStrategy.getUniqueName(suggestedName), draft.size());
        return new DocumentDraft[]{new DocumentDraft(document, draft.getPages().toArray(new Page[draft.size()]))};
    }

    private final DocumentStoreStrategy documentStoreStrategy;
    private final SharedPreferences sharedPreferences;

    /**
     * Each document gets a fresh random UUID as its id and starts with OCR not scheduled. Its size
     * is not set here, and DocumentProcessor reads the size to decide whether pages still need
     * processing.
     */
    private Document createDocument(final String name, final int pagesCount) {
        Document document = new Document();
        document.setId(UUID.randomUUID().toString());
        document.setName(name);
        document.setPagesCount(pagesCount);
        document.setOcrStatus(OcrStatus.NOT_SCHEDULED);
        return document;
    }

}
