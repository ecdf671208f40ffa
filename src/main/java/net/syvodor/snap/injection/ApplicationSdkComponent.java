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
import io.gallero.sdk.persistence.PageStorageSettings;

import javax.inject.Provider;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;
import net.syvodor.snap.intelligence.DocumentClassifier;
import net.syvodor.snap.persistence.BlobStoreStrategy;

/**
 * Builds the SDK's services for an application, with the choices GalleroSDKInitializer stored:
 * the page storage settings and the blob locations (default SharedPreferences).
 */
public final class ApplicationSdkComponent implements SdkComponent {

    private final Application application;
    private final SharedPreferences preferences;
    private final Provider<InternalPageStorage> pageStorageProvider;
    private final BlobStoreStrategy blobStoreStrategy;

    public ApplicationSdkComponent(final Application application) {
        this.application = application;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
        this.pageStorageProvider = DoubleCheck.provider(InternalPageStorage_Factory.create(() -> application));
        this.blobStoreStrategy = new BlobStoreStrategy(application);
    }

    @Override
    public PageStorage providePageStorage() {
        return pageStorageProvider.get();
    }

    @Override
    public PageStorageSettings providePageStorageSettings() {
        return io.gallero.sdk.a.a.a.a();
    }

    @Override
    public PageFileStorage providePageFileStorage() {
        return new PageFileStorage(providePageStorage(),
                new PageStorageProcessor(providePageStorage(), providePageStorageSettings()));
    }

    @Override
    public BlobManager blobManger() {
        return new BlobManager(blobStoreStrategy,
                (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE),
                preferences, application.getAssets(), blobFactory());
    }

    @Override
    public BlobFactory blobFactory() {
        return new BlobFactory(blobStoreStrategy, new net.syvodor.snap.a.a(preferences), new DocumentClassifier());
    }

    @Override
    public Context provideContext() {
        return application;
    }
}
