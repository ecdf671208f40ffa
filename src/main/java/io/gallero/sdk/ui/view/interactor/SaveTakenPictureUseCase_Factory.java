/*
 * Makes SaveTakenPictureUseCase instances from a DraftPagesRepository provider. get() resolves the
 * repository and builds a new use case on each call, while create() and newSaveTakenPictureUseCase
 * cover the provider-based and direct construction paths.
 */
package io.gallero.sdk.ui.view.interactor;

import dagger.internal.Factory;

import io.gallero.sdk.persistence.DraftPagesRepository;

import javax.inject.Provider;

public final class SaveTakenPictureUseCase_Factory implements Factory<SaveTakenPictureUseCase> {
  /**
   * Despite its name, this provider yields the DraftPagesRepository that each use case is built
   * with.
   */
  private final Provider<DraftPagesRepository> draftSnapRepositoryProvider;

  public SaveTakenPictureUseCase_Factory(
      Provider<DraftPagesRepository> draftSnapRepositoryProvider) {
    this.draftSnapRepositoryProvider = draftSnapRepositoryProvider;
  }

  @Override
  public SaveTakenPictureUseCase get() {
    return provideInstance(draftSnapRepositoryProvider);
  }

  public static SaveTakenPictureUseCase provideInstance(
      Provider<DraftPagesRepository> draftSnapRepositoryProvider) {
    return new SaveTakenPictureUseCase(draftSnapRepositoryProvider.get());
  }

  public static SaveTakenPictureUseCase_Factory create(
      Provider<DraftPagesRepository> draftSnapRepositoryProvider) {
    return new SaveTakenPictureUseCase_Factory(draftSnapRepositoryProvider);
  }

  public static SaveTakenPictureUseCase newSaveTakenPictureUseCase(
      DraftPagesRepository draftSnapRepository) {
    return new SaveTakenPictureUseCase(draftSnapRepository);
  }
}
