/*
 * Builds cropping presenters for Dagger. It stores one Provider per constructor argument and asks
 * each one only when get runs, so a presenter receives whatever the providers return at that
 * moment. create does the same job as the constructor.
 */
package io.gallero.sdk.ui.view.edit;

import dagger.internal.Factory;

import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.process.PageProcessor;
import io.gallero.sdk.ui.utils.navigator.Navigator;
import io.reactivex.Scheduler;

import javax.inject.Provider;

/**
 * Dagger factory of the cropping presenter; each get() builds a new presenter.
 */
public final class EditPolygonPresenter_Factory implements Factory<EditPolygonPresenter> {
  private final Provider<PageProcessor> pageProcessorProvider;
  private final Provider<PageFileStorage> pageFileStorageProvider;
  private final Provider<Navigator> navigatorProvider;
  /**
   * The two schedulers share one type and differ only by position: background first, then UI.
   */
  private final Provider<Scheduler> backgroundTaskSchedulerProvider;
  private final Provider<Scheduler> uiSchedulerProvider;

  public EditPolygonPresenter_Factory(Provider<PageProcessor> pageProcessorProvider,
      Provider<PageFileStorage> pageFileStorageProvider, Provider<Navigator> navigatorProvider,
      Provider<Scheduler> backgroundTaskSchedulerProvider, Provider<Scheduler> uiSchedulerProvider) {
    this.pageProcessorProvider = pageProcessorProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
    this.navigatorProvider = navigatorProvider;
    this.backgroundTaskSchedulerProvider = backgroundTaskSchedulerProvider;
    this.uiSchedulerProvider = uiSchedulerProvider;
  }

  @Override
  public EditPolygonPresenter get() {
    // Arguments follow the constructor's order; swapping the two scheduler providers would still
    // compile but run work on the other scheduler.
    return new EditPolygonPresenter(pageProcessorProvider.get(), pageFileStorageProvider.get(),
        navigatorProvider.get(), backgroundTaskSchedulerProvider.get(), uiSchedulerProvider.get());
  }

  /**
   * Static entry matching the constructor, taking the same five providers.
   */
  public static EditPolygonPresenter_Factory create(Provider<PageProcessor> pageProcessorProvider,
      Provider<PageFileStorage> pageFileStorageProvider, Provider<Navigator> navigatorProvider,
      Provider<Scheduler> backgroundTaskSchedulerProvider, Provider<Scheduler> uiSchedulerProvider) {
    return new EditPolygonPresenter_Factory(pageProcessorProvider, pageFileStorageProvider,
        navigatorProvider, backgroundTaskSchedulerProvider, uiSchedulerProvider);
  }
}
