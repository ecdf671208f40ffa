/*
 * Gives static access to RXModule's background scheduler provider, which returns Schedulers.io().
 */
package io.gallero.sdk.ui.di.modules;

import dagger.internal.Preconditions;

import io.reactivex.Scheduler;

/**
 * Dagger factory for RXModule's internal provideBackgroundTaskScheduler.
 */
public final class RXModule_ProvideBackgroundTaskScheduler$gallero_sdk_ui_releaseFactory {
  private RXModule_ProvideBackgroundTaskScheduler$gallero_sdk_ui_releaseFactory() {
  }

  public static Scheduler proxyProvideBackgroundTaskScheduler$gallero_sdk_ui_release(RXModule instance) {
    // A null result from the module throws a NullPointerException with the quoted message.
    return Preconditions.checkNotNull(instance.provideBackgroundTaskScheduler$gallero_sdk_ui_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
