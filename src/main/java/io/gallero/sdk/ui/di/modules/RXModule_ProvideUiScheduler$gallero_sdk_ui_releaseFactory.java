/*
 * Gives static access to RXModule's UI scheduler provider, which returns the Android main-thread
 * scheduler.
 */
package io.gallero.sdk.ui.di.modules;

import dagger.internal.Preconditions;

import io.reactivex.Scheduler;

/**
 * Dagger factory for RXModule's internal provideUiScheduler.
 */
public final class RXModule_ProvideUiScheduler$gallero_sdk_ui_releaseFactory {
  private RXModule_ProvideUiScheduler$gallero_sdk_ui_releaseFactory() {
  }

  public static Scheduler proxyProvideUiScheduler$gallero_sdk_ui_release(RXModule instance) {
    // A null result throws a NullPointerException with the quoted message.
    return Preconditions.checkNotNull(instance.provideUiScheduler$gallero_sdk_ui_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
