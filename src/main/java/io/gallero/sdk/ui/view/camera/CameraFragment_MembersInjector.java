package io.gallero.sdk.ui.view.camera;

import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;

/**
 * Dagger members injector of the document scanner fragment: assigns its two injected fields.
 */
public final class CameraFragment_MembersInjector {
  /**
   * Has only static methods and is never instantiated.
   */
  private CameraFragment_MembersInjector() {
  }

  public static void injectCheckCameraPermissionUseCase(CameraFragment instance,
      CheckCameraPermissionUseCase checkCameraPermissionUseCase) {
    // Assigns the field directly, so it must stay non-private in CameraFragment.
    instance.checkCameraPermissionUseCase = checkCameraPermissionUseCase;
  }

  public static void injectCameraPresenter(CameraFragment instance, CameraPresenter cameraPresenter) {
    // Assigns the field directly, so it must stay non-private.
    instance.cameraPresenter = cameraPresenter;
  }
}
