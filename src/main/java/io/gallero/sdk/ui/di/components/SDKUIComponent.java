/*
 * Lists what a parent component exposes to the screen components that depend on it: the
 * schedulers, the page storage services, the blob services and a Context.
 */
package io.gallero.sdk.ui.di.components;

import android.content.Context;

import io.reactivex.Scheduler;
import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageSettings;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;

/**
 * What the SDK offers the screens' components: the schedulers and the SDK's services.
 */
public interface SDKUIComponent {
    /**
     * Both schedulers have the same type, so only the method names tell them apart.
     */
    Scheduler provideBackgroundTaskScheduler();

    Scheduler provideUiScheduler();

    PageStorage pageStorage();

    PageStorageSettings pageStorageSettings();

    PageFileStorage pageFileStorage();

    BlobManager blobManager();

    BlobFactory blobFactory();

    Context provideContext();
}
