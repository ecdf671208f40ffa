package net.syvodor.snap.injection;

import android.content.Context;

import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageSettings;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;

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
}
