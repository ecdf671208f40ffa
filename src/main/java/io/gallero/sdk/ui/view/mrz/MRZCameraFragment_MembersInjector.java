/*
 * Fills the two injectable fields of an already created MRZCameraFragment. injectMembers resolves
 * a CheckCameraPermissionUseCase and an MRZCameraPresenter from the stored providers and writes
 * each one through a static setter. The setters assign the fields directly, so those fields must
 * stay non-private and visible within this package, and either setter can be called on its own to
 * set a single field.
 */
package io.gallero.sdk.ui.view.mrz;

import dagger.MembersInjector;

import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;

import javax.inject.Provider;

public final class MRZCameraFragment_MembersInjector implements MembersInjector<MRZCameraFragment> {
  private final Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider;

  private final Provider<MRZCameraPresenter> mrzCameraPresenterProvider;

  public MRZCameraFragment_MembersInjector(
      Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider,
      Provider<MRZCameraPresenter> mrzCameraPresenterProvider) {
    this.checkCameraPermissionUseCaseProvider = checkCameraPermissionUseCaseProvider;
    this.mrzCameraPresenterProvider = mrzCameraPresenterProvider;
  }

  public static MembersInjector<MRZCameraFragment> create(
      Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider,
      Provider<MRZCameraPresenter> mrzCameraPresenterProvider) {
    return new MRZCameraFragment_MembersInjector(checkCameraPermissionUseCaseProvider, mrzCameraPresenterProvider);
  }

  @Override
  public void injectMembers(MRZCameraFragment instance) {
    // The permission use case is set before the presenter, and both are fetched fresh from their
    // providers on every injectMembers call, so injecting the same fragment again replaces the
    // earlier objects.
    injectCheckCameraPermissionUseCase(instance, checkCameraPermissionUseCaseProvider.get());
    injectMrzCameraPresenter(instance, mrzCameraPresenterProvider.get());
  }

  public static void injectCheckCameraPermissionUseCase(MRZCameraFragment instance,
      CheckCameraPermissionUseCase checkCameraPermissionUseCase) {
    instance.checkCameraPermissionUseCase = checkCameraPermissionUseCase;
  }

  public static void injectMrzCameraPresenter(MRZCameraFragment instance,
      MRZCameraPresenter mrzCameraPresenter) {
    instance.mrzCameraPresenter = mrzCameraPresenter;
  }
}
