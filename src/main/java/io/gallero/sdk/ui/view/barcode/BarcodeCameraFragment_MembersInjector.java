/*
 * Static helpers used by the Dagger component to set the fragment's permission use case and
 * presenter fields.
 */
package io.gallero.sdk.ui.view.barcode;

import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;

/**
 * Dagger members injector of the barcode scanner fragment: assigns its two injected fields.
 */
public final class BarcodeCameraFragment_MembersInjector {
  private BarcodeCameraFragment_MembersInjector() {
  }

  public static void injectCheckCameraPermissionUseCase(BarcodeCameraFragment instance,
      CheckCameraPermissionUseCase checkCameraPermissionUseCase) {
    // Writes the field directly, so the field must be visible from this package.
    instance.checkCameraPermissionUseCase = checkCameraPermissionUseCase;
  }

  public static void injectBarcodeCameraPresenter(BarcodeCameraFragment instance,
      BarcodeCameraPresenter barcodeCameraPresenter) {
    instance.barcodeCameraPresenter = barcodeCameraPresenter;
  }
}
