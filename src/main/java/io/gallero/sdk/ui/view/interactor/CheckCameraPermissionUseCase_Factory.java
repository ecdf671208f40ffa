/*
 * Builds CheckCameraPermissionUseCase instances for Dagger. Each get() call resolves a Context
 * through the stored provider and constructs a new use case. The static helpers either wrap a
 * provider in a factory or build the use case straight from a Context.
 */
package io.gallero.sdk.ui.view.interactor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CheckCameraPermissionUseCase_Factory implements Factory<CheckCameraPermissionUseCase> {
  private final Provider<Context> contextProvider;

  public CheckCameraPermissionUseCase_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CheckCameraPermissionUseCase get() {
    return provideInstance(contextProvider);
  }

  public static CheckCameraPermissionUseCase provideInstance(Provider<Context> contextProvider) {
    // contextProvider.get() is called once per construction, so which Context arrives depends on
    // how that provider is scoped.
    return new CheckCameraPermissionUseCase(contextProvider.get());
  }

  public static CheckCameraPermissionUseCase_Factory create(Provider<Context> contextProvider) {
    return new CheckCameraPermissionUseCase_Factory(contextProvider);
  }

  public static CheckCameraPermissionUseCase newCheckCameraPermissionUseCase(Context context) {
    return new CheckCameraPermissionUseCase(context);
  }
}
