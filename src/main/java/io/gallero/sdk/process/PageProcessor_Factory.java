/*
 * Dagger factory that creates a new PageProcessor from a Context provider and a PageFileStorage
 * provider. get() and provideInstance resolve both providers on every call. newPageProcessor skips
 * the providers and takes the instances directly.
 */
package io.gallero.sdk.process;

import android.content.Context;

import dagger.internal.Factory;

import io.gallero.sdk.persistence.PageFileStorage;

import javax.inject.Provider;

/**
 * Factory producing PageProcessor on every get() call, with no caching.
 */
public final class PageProcessor_Factory implements Factory<PageProcessor> {
  private final Provider<Context> contextProvider;

  private final Provider<PageFileStorage> pageFileStorageProvider;

  public PageProcessor_Factory(Provider<Context> contextProvider,
      Provider<PageFileStorage> pageFileStorageProvider) {
    this.contextProvider = contextProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
  }

  @Override
  public PageProcessor get() {
    // Each call resolves both providers again and builds a separate PageProcessor, so any sharing
    // comes from the providers themselves.
    return provideInstance(contextProvider, pageFileStorageProvider);
  }

  public static PageProcessor provideInstance(Provider<Context> contextProvider,
      Provider<PageFileStorage> pageFileStorageProvider) {
    // Arguments are passed in constructor order: context first, then page file storage.
    return new PageProcessor(contextProvider.get(), pageFileStorageProvider.get());
  }

  public static PageProcessor_Factory create(Provider<Context> contextProvider,
      Provider<PageFileStorage> pageFileStorageProvider) {
    return new PageProcessor_Factory(contextProvider, pageFileStorageProvider);
  }

  public static PageProcessor newPageProcessor(Context context, PageFileStorage pageFileStorage) {
    return new PageProcessor(context, pageFileStorage);
  }
}
