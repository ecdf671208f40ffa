/*
 * Constructs MRZCameraPresenter objects for Dagger from four providers: a camera permission check,
 * the MRZ trained data fetcher, a Navigator and an RxJava Scheduler for background work. get()
 * forwards all four providers to provideInstance, which resolves each one and calls the presenter
 * constructor. create() builds the factory itself, and newMRZCameraPresenter takes dependencies
 * that are already resolved. Each get() builds a new presenter, and whether its dependencies are
 * shared depends on how their providers are scoped.
 */
package io.gallero.sdk.ui.view.mrz;

import dagger.internal.Factory;

import io.reactivex.Scheduler;
import io.gallero.sdk.ui.utils.navigator.Navigator;
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;
import io.gallero.sdk.ui.view.interactor.FetchMRZTrainedDataUseCase;

import javax.inject.Provider;

public final class MRZCameraPresenter_Factory implements Factory<MRZCameraPresenter> {
  private final Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider;

  private final Provider<FetchMRZTrainedDataUseCase> fetchMRZTrainedDataUseCaseProvider;

  private final Provider<Navigator> navigatorProvider;

  /**
   * Supplies the Scheduler that the presenter receives as its background task scheduler; the
   * threads it uses are decided wherever this provider is bound.
   */
  private final Provider<Scheduler> backgroundTaskSchedulerProvider;

  public MRZCameraPresenter_Factory(
      Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider,
      Provider<FetchMRZTrainedDataUseCase> fetchMRZTrainedDataUseCaseProvider,
      Provider<Navigator> navigatorProvider,
      Provider<Scheduler> backgroundTaskSchedulerProvider) {
    this.checkCameraPermissionUseCaseProvider = checkCameraPermissionUseCaseProvider;
    this.fetchMRZTrainedDataUseCaseProvider = fetchMRZTrainedDataUseCaseProvider;
    this.navigatorProvider = navigatorProvider;
    this.backgroundTaskSchedulerProvider = backgroundTaskSchedulerProvider;
  }

  @Override
  public MRZCameraPresenter get() {
    return provideInstance(checkCameraPermissionUseCaseProvider, fetchMRZTrainedDataUseCaseProvider, navigatorProvider, backgroundTaskSchedulerProvider);
  }

  public static MRZCameraPresenter provideInstance(
      Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider,
      Provider<FetchMRZTrainedDataUseCase> fetchMRZTrainedDataUseCaseProvider,
      Provider<Navigator> navigatorProvider,
      Provider<Scheduler> backgroundTaskSchedulerProvider) {
    // Each provider is asked once per presenter, in constructor parameter order, so a provider
    // that creates new objects gives every presenter its own use cases, Navigator and Scheduler.
    return new MRZCameraPresenter(checkCameraPermissionUseCaseProvider.get(), fetchMRZTrainedDataUseCaseProvider.get(), navigatorProvider.get(), backgroundTaskSchedulerProvider.get());
  }

  public static MRZCameraPresenter_Factory create(
      Provider<CheckCameraPermissionUseCase> checkCameraPermissionUseCaseProvider,
      Provider<FetchMRZTrainedDataUseCase> fetchMRZTrainedDataUseCaseProvider,
      Provider<Navigator> navigatorProvider,
      Provider<Scheduler> backgroundTaskSchedulerProvider) {
    return new MRZCameraPresenter_Factory(checkCameraPermissionUseCaseProvider, fetchMRZTrainedDataUseCaseProvider, navigatorProvider, backgroundTaskSchedulerProvider);
  }

  /**
   * Bypasses the providers entirely when all four dependencies are already in hand.
   */
  public static MRZCameraPresenter newMRZCameraPresenter(
      CheckCameraPermissionUseCase checkCameraPermissionUseCase,
      FetchMRZTrainedDataUseCase fetchMRZTrainedDataUseCase, Navigator navigator,
      Scheduler backgroundTaskScheduler) {
    return new MRZCameraPresenter(checkCameraPermissionUseCase, fetchMRZTrainedDataUseCase, navigator, backgroundTaskScheduler);
  }
}
