/*
 * Supplies a CameraFragment with a permission-check use case and a CameraPresenter. Building the
 * presenter walks a chain whose every link is new per call: the parent's page storage and settings
 * feed a PageStorageProcessor, which backs a DraftPagesRepository, which backs
 * SaveTakenPictureUseCase. The presenter also receives the component-wide Navigator and the
 * parent's background and UI schedulers. The Builder refuses to build until both the
 * NavigatorModule and the parent SDKUIComponent are set.
 */
package io.gallero.sdk.ui.di.components;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.gallero.sdk.persistence.DraftPagesRepository;
import io.gallero.sdk.persistence.PageStorageProcessor;
import io.gallero.sdk.ui.di.modules.NavigatorModule;
import io.gallero.sdk.ui.di.modules.NavigatorModule_ProvidesNavigatorFactory;
import io.gallero.sdk.ui.utils.navigator.Navigator;
import io.gallero.sdk.ui.view.camera.CameraFragment;
import io.gallero.sdk.ui.view.camera.CameraFragment_MembersInjector;
import io.gallero.sdk.ui.view.camera.CameraPresenter;
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;
import io.gallero.sdk.ui.view.interactor.SaveTakenPictureUseCase;

import javax.inject.Provider;

public final class DaggerCameraComponent implements CameraComponent {
  /**
   * Memoized with DoubleCheck in initialize, so every presenter this component builds gets the
   * same Navigator.
   */
  private Provider<Navigator> providesNavigatorProvider;

  /**
   * Kept as a reference, not a copy of values; each getter asks the parent again at the moment of
   * injection.
   */
  private SDKUIComponent sDKUIComponent;

  private DaggerCameraComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private CheckCameraPermissionUseCase getCheckCameraPermissionUseCase() {
    return new CheckCameraPermissionUseCase(Preconditions.checkNotNull(sDKUIComponent.provideContext(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Both arguments come from the parent and are null-checked, so a missing storage or settings
   * object surfaces as NullPointerException while the fragment is being injected.
   */
  private PageStorageProcessor getPageStorageProcessor() {
    return new PageStorageProcessor(Preconditions.checkNotNull(sDKUIComponent.pageStorage(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(sDKUIComponent.pageStorageSettings(), "Cannot return null from a non-@Nullable component method"));
  }

  private DraftPagesRepository getDraftPagesRepository() {
    return new DraftPagesRepository(getPageStorageProcessor());
  }

  private SaveTakenPictureUseCase getSaveTakenPictureUseCase() {
    return new SaveTakenPictureUseCase(getDraftPagesRepository());
  }

  /**
   * The background scheduler is passed before the UI scheduler. Both are Scheduler, so swapping
   * the two arguments would still compile, and only their position tells them apart.
   */
  private CameraPresenter getCameraPresenter() {
    return new CameraPresenter(getCheckCameraPermissionUseCase(), getSaveTakenPictureUseCase(), providesNavigatorProvider.get(), Preconditions.checkNotNull(sDKUIComponent.provideBackgroundTaskScheduler(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(sDKUIComponent.provideUiScheduler(), "Cannot return null from a non-@Nullable component method"));
  }

  private void initialize(final Builder builder) {
    this.sDKUIComponent = builder.sDKUIComponent;
    this.providesNavigatorProvider = DoubleCheck.provider(NavigatorModule_ProvidesNavigatorFactory.create(builder.navigatorModule));
  }

  @Override
  public void inject(CameraFragment cameraFragment) {
    injectCameraFragment(cameraFragment);
  }

  @CanIgnoreReturnValue
  private CameraFragment injectCameraFragment(CameraFragment instance) {
    // The getter constructs a new use case on each call, so the fragment and the presenter do not
    // share one instance.
    CameraFragment_MembersInjector.injectCheckCameraPermissionUseCase(instance, getCheckCameraPermissionUseCase());
    CameraFragment_MembersInjector.injectCameraPresenter(instance, getCameraPresenter());
    return instance;
  }

  public static final class Builder {
    private NavigatorModule navigatorModule;

    private SDKUIComponent sDKUIComponent;

    private Builder() {
    }

    public CameraComponent build() {
      // Fails fast with IllegalStateException naming the missing type; the navigator check runs
      // first, so with both missing the message names NavigatorModule.
      if (navigatorModule == null) {
        throw new IllegalStateException(NavigatorModule.class.getCanonicalName() + " must be set");
      }
      if (sDKUIComponent == null) {
        throw new IllegalStateException(SDKUIComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerCameraComponent(this);
    }

    public Builder navigatorModule(NavigatorModule navigatorModule) {
      this.navigatorModule = Preconditions.checkNotNull(navigatorModule);
      return this;
    }

    public Builder sDKUIComponent(SDKUIComponent sDKUIComponent) {
      this.sDKUIComponent = Preconditions.checkNotNull(sDKUIComponent);
      return this;
    }
  }
}
