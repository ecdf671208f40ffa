/*
 * The contract through which SDK code gets its services for one application: page storage with its
 * settings and file storage, the blob manager and factory, the application context, the document
 * draft extractor, and a document processor that reports to a given monitor.
 */
package net.syvodor.snap.injection;

import android.content.Context;

import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageSettings;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;
import net.syvodor.snap.entity.Document;
import net.syvodor.snap.process.DocumentProcessingMonitor;
import net.syvodor.snap.process.DocumentProcessor;
import net.syvodor.snap.process.draft.DocumentDraftExtractor;

/**
 * The SDK's services for one application.
 */
public interface SdkComponent {

    PageStorage providePageStorage();

    PageStorageSettings providePageStorageSettings();

    PageFileStorage providePageFileStorage();

    BlobManager blobManger();

    BlobFactory blobFactory();

    Context provideContext();

    /**
     * The extractor chosen with GalleroSDKInitializer.documentDraftExtractor, the combined one
     * where none was chosen.
     */
    DocumentDraftExtractor documentDraftExtractor();

    /**
     * The monitor is passed in, so each call gives a processor that reports to that caller's
     * monitor.
     */
    DocumentProcessor documentProcessor(DocumentProcessingMonitor<Document> monitor);
}
