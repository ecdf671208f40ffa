/*
 * Supplies FetchMRZTrainedDataUseCase objects to Dagger by pulling a BlobManager and a BlobFactory
 * from their providers and passing both to the use case constructor. get() delegates to the static
 * provideInstance, and create() wraps two providers in a new factory.
 * newFetchMRZTrainedDataUseCase skips providers when the caller already holds both objects.
 */
package io.gallero.sdk.ui.view.interactor;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;

public final class FetchMRZTrainedDataUseCase_Factory implements Factory<FetchMRZTrainedDataUseCase> {
  private final Provider<BlobManager> blobManagerProvider;

  private final Provider<BlobFactory> blobFactoryProvider;

  public FetchMRZTrainedDataUseCase_Factory(Provider<BlobManager> blobManagerProvider,
      Provider<BlobFactory> blobFactoryProvider) {
    this.blobManagerProvider = blobManagerProvider;
    this.blobFactoryProvider = blobFactoryProvider;
  }

  @Override
  public FetchMRZTrainedDataUseCase get() {
    return provideInstance(blobManagerProvider, blobFactoryProvider);
  }

  public static FetchMRZTrainedDataUseCase provideInstance(
      Provider<BlobManager> blobManagerProvider, Provider<BlobFactory> blobFactoryProvider) {
    // The constructor takes the manager first and the blob factory second, matching the field
    // order, and both providers are resolved anew on every call.
    return new FetchMRZTrainedDataUseCase(blobManagerProvider.get(), blobFactoryProvider.get());
  }

  public static FetchMRZTrainedDataUseCase_Factory create(
      Provider<BlobManager> blobManagerProvider, Provider<BlobFactory> blobFactoryProvider) {
    return new FetchMRZTrainedDataUseCase_Factory(blobManagerProvider, blobFactoryProvider);
  }

  public static FetchMRZTrainedDataUseCase newFetchMRZTrainedDataUseCase(BlobManager blobManager,
      BlobFactory blobFactory) {
    return new FetchMRZTrainedDataUseCase(blobManager, blobFactory);
  }
}
