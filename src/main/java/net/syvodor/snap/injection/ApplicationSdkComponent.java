/*
 * An SdkComponent wired by hand for one Application. The constructor fixes the shared pieces: the
 * default SharedPreferences, a single InternalPageStorage created lazily, and one
 * BlobStoreStrategy and one DocumentStoreStrategy. Every other provider method builds new objects
 * from those pieces on each call. Blob managers, blob factories and document processors are
 * therefore not cached, while all of them share the page storage, the preferences and the two
 * strategies.
 */
package net.syvodor.snap.injection;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dagger.internal.DoubleCheck;

import io.gallero.sdk.persistence.InternalPageStorage;
import io.gallero.sdk.persistence.InternalPageStorage_Factory;
import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageProcessor;
import io.gallero.sdk.persistence.PageStorageRegistry;
import io.gallero.sdk.persistence.PageStorageSettings;

import javax.inject.Provider;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;
import net.syvodor.snap.blob.RemoteStorage;
import net.syvodor.snap.entity.Document;
import net.syvodor.snap.intelligence.DocumentClassifier;
import net.syvodor.snap.persistence.BlobStoreStrategy;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.persistence.cleanup.Cleaner;
import net.syvodor.snap.process.DocumentProcessingMonitor;
import net.syvodor.snap.process.DocumentProcessor;
import net.syvodor.snap.process.PDFProcessor;
import net.syvodor.snap.process.PageProcessor;
import net.syvodor.snap.process.compose.ComposerFactory;
import net.syvodor.snap.process.draft.CombinedDocumentDraftExtractor;
import net.syvodor.snap.process.draft.DocumentDraftExtractor;
import net.syvodor.snap.util.bitmap.BitmapLruCache;

/**
 * Builds the SDK's services for an application, with the choices GalleroSDKInitializer stored:
 * the page storage settings, the blob locations (default SharedPreferences) and the document
 * draft extractor.
 */
public final class ApplicationSdkComponent implements SdkComponent {

    /**
     * An 8 MiB budget for the BitmapLruCache of a DocumentProcessor; each call to
     * documentProcessor gets its own cache.
     */
    private static final int BITMAP_CACHE_BYTES = 8 * 1024 * 1024;

    private final Application application;
    private final SharedPreferences preferences;
    private final Provider<InternalPageStorage> pageStorageProvider;
    private final BlobStoreStrategy blobStoreStrategy;
    private final DocumentStoreStrategy documentStoreStrategy;

    public ApplicationSdkComponent(final Application application) {
        this.application = application;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // DoubleCheck makes the provider create the storage once, on the first get, and return
        // that same instance afterwards, thread-safely.
        this.pageStorageProvider = DoubleCheck.provider(InternalPageStorage_Factory.create(() -> application));
        this.blobStoreStrategy = new BlobStoreStrategy(application);
        this.documentStoreStrategy = new DocumentStoreStrategy(application);
    }

    @Override
    public PageStorage providePageStorage() {
        return pageStorageProvider.get();
    }

    @Override
    public PageStorageSettings providePageStorageSettings() {
        // The settings come from the process-wide registry, so they are whatever was registered
        // there when this is called.
        return PageStorageRegistry.INSTANCE.getSettings();
    }

    @Override
    public PageFileStorage providePageFileStorage() {
        // Both the file storage and its processor get the same single page storage instance.
        return new PageFileStorage(providePageStorage(),
                new PageStorageProcessor(providePageStorage(), providePageStorageSettings()));
    }

    @Override
    public BlobManager blobManger() {
        // Builds a new manager on each call, with its own BlobFactory, the system download service
        // and the application's assets.
        return new BlobManager(blobStoreStrategy,
                (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE),
                preferences, application.getAssets(), blobFactory());
    }

    @Override
    public BlobFactory blobFactory() {
        // RemoteStorage reads the blob locations from the same default preferences that this
        // component holds.
        return new BlobFactory(blobStoreStrategy, new RemoteStorage(preferences), new DocumentClassifier());
    }

    @Override
    public Context provideContext() {
        return application;
    }

    @Override
    public DocumentDraftExtractor documentDraftExtractor() {
        // An extractor set in Injection wins. It is read on every call, so setting it later still
        // affects later calls; otherwise a new CombinedDocumentDraftExtractor is built each time.
        return Injection.documentDraftExtractor != null ? Injection.documentDraftExtractor : new CombinedDocumentDraftExtractor(documentStoreStrategy, preferences);
    }

    @Override
    public DocumentProcessor documentProcessor(DocumentProcessingMonitor<Document> monitor) {
        // The page processor and the composer share this one PageStoreStrategy, and the Cleaner
        // gets the same page storage directly.
        PageStoreStrategy pageStoreStrategy = new PageStoreStrategy(providePageStorage());
        return new DocumentProcessor(documentStoreStrategy, application.getResources(),
                new BitmapLruCache(BITMAP_CACHE_BYTES), new PageProcessor(pageStoreStrategy),
                new ComposerFactory(documentStoreStrategy, pageStoreStrategy, new PDFProcessor(documentStoreStrategy)),
                monitor, new Cleaner(providePageStorage()));
    }
}
