/*
 * Supplies an MRZCameraFragment with a camera-permission use case and an MRZCameraPresenter. The
 * presenter combines a new permission check, a FetchMRZTrainedDataUseCase built from the parent's
 * blob manager and blob factory, the component-wide Navigator and the parent's background
 * scheduler. Unlike the general camera presenter, it receives no UI scheduler. The Builder demands
 * both the NavigatorModule and the parent component before build succeeds.
 */
package io.gallero.sdk.ui.di.components;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.gallero.sdk.ui.di.modules.NavigatorModule;
import io.gallero.sdk.ui.di.modules.NavigatorModule_ProvidesNavigatorFactory;
import io.gallero.sdk.ui.utils.navigator.Navigator;
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;
import io.gallero.sdk.ui.view.interactor.FetchMRZTrainedDataUseCase;
import io.gallero.sdk.ui.view.mrz.MRZCameraFragment;
import io.gallero.sdk.ui.view.mrz.MRZCameraFragment_MembersInjector;
import io.gallero.sdk.ui.view.mrz.MRZCameraPresenter;

import javax.inject.Provider;

public final class DaggerMRZCameraComponent implements MRZCameraComponent {
  private Provider<Navigator> providesNavigatorProvider;

  private SDKUIComponent sDKUIComponent;

  private DaggerMRZCameraComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a new instance on every call, built from the parent's Context; a null Context throws
   * NullPointerException during injection.
   */
  private CheckCameraPermissionUseCase getCheckCameraPermissionUseCase() {
    return new CheckCameraPermissionUseCase(Preconditions.checkNotNull(sDKUIComponent.provideContext(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Each call creates a new use case, but the blob manager and factory come straight from the
   * parent, so whether they are shared depends on what the parent returns.
   */
  private FetchMRZTrainedDataUseCase getFetchMRZTrainedDataUseCase() {
    return new FetchMRZTrainedDataUseCase(Preconditions.checkNotNull(sDKUIComponent.blobManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(sDKUIComponent.blobFactory(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * The presenter gets its own permission use case, distinct from the one injected directly into
   * the fragment.
   */
  private MRZCameraPresenter getMRZCameraPresenter() {
    return new MRZCameraPresenter(getCheckCameraPermissionUseCase(), getFetchMRZTrainedDataUseCase(), providesNavigatorProvider.get(), Preconditions.checkNotNull(sDKUIComponent.provideBackgroundTaskScheduler(), "Cannot return null from a non-@Nullable component method"));
  }

  private void initialize(final Builder builder) {
    this.sDKUIComponent = builder.sDKUIComponent;
    // DoubleCheck keeps a single Navigator per component, reused by every presenter built here.
    this.providesNavigatorProvider = DoubleCheck.provider(NavigatorModule_ProvidesNavigatorFactory.create(builder.navigatorModule));
  }

  @Override
  public void inject(MRZCameraFragment mrzCameraFragment) {
    injectMRZCameraFragment(mrzCameraFragment);
  }

  @CanIgnoreReturnValue
  private MRZCameraFragment injectMRZCameraFragment(MRZCameraFragment instance) {
    // The use case is injected before the presenter; each is built independently, so the order
    // does not change what either receives.
    MRZCameraFragment_MembersInjector.injectCheckCameraPermissionUseCase(instance, getCheckCameraPermissionUseCase());
    MRZCameraFragment_MembersInjector.injectMrzCameraPresenter(instance, getMRZCameraPresenter());
    return instance;
  }

  public static final class Builder {
    private NavigatorModule navigatorModule;

    private SDKUIComponent sDKUIComponent;

    private Builder() {
    }

    public MRZCameraComponent build() {
      // Missing inputs fail here with IllegalStateException naming the type, navigator module
      // first, instead of failing later during injection.
      if (navigatorModule == null) {
        throw new IllegalStateException(NavigatorModule.class.getCanonicalName() + " must be set");
      }
      if (sDKUIComponent == null) {
        throw new IllegalStateException(SDKUIComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerMRZCameraComponent(this);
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
