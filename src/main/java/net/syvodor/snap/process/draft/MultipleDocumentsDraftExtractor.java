/*
 * Splits a snapping draft into one single-page document draft per page, in page order, using an
 * extension fixed when the extractor is built; an empty draft gives an empty array.
 */
package net.syvodor.snap.process.draft;

import android.content.SharedPreferences;

import java.util.UUID;

import javax.inject.Inject;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.OcrStatus;
import net.syvodor.snap.entity.SnappingDraft;
import net.syvodor.snap.process.util.DocumentDraft;

public class MultipleDocumentsDraftExtractor implements DocumentDraftExtractor {

    public static MultipleDocumentsDraftExtractor forPdf() {
        return new MultipleDocumentsDraftExtractor(".pdf");
    }

    public static MultipleDocumentsDraftExtractor forJpeg() {
        return new MultipleDocumentsDraftExtractor(".jpg");
    }

    @Inject
    public MultipleDocumentsDraftExtractor(final SharedPreferences sharedPreferences) {
        // The preference is read once here, so changing it later does not affect an existing
        // instance.
        this(sharedPreferences.getBoolean("SAVE_SINGLE_AS_JPEG", false) ? ".jpg" : ".pdf");
    }

    private MultipleDocumentsDraftExtractor(final String extension) {
        this.extension = extension;
    }

    @Override
    public DocumentDraft[] extract(final SnappingDraft draft) {
        final DocumentDraft[] documentDrafts = new DocumentDraft[draft.size()];
        for (int i = 0; i < documentDrafts.length; i++) {
            // Names are not made unique: three pages of a draft named Scan give three documents
            // all named Scan.pdf, told apart only by their random UUID ids.
            final Document document = createDocument(draft.getDocumentName() + extension, 1);
            documentDrafts[i] = new DocumentDraft(document, draft.getPage(i));
        }
        return documentDrafts;
    }

    private final String extension;

    private Document createDocument(final String name, final int pagesCount) {
        Document document = new Document();
        document.setId(UUID.randomUUID().toString());
        document.setName(name);
        document.setPagesCount(pagesCount);
        document.setOcrStatus(OcrStatus.NOT_SCHEDULED);
        return document;
    }
}
