/*
 * Supplies a BarcodeCameraFragment with a camera-permission use case and a BarcodeCameraPresenter.
 * The Builder collects a NavigatorModule and a parent SDKUIComponent, and initialize keeps the
 * parent plus a memoized Navigator provider. inject then builds both objects and sets them on the
 * fragment. The permission use case is constructed anew on every request from the parent's
 * Context, so the fragment and its presenter each hold a separate instance. The Navigator is
 * created once per component and shared.
 */
package io.gallero.sdk.ui.di.components;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.gallero.sdk.ui.di.modules.NavigatorModule;
import io.gallero.sdk.ui.di.modules.NavigatorModule_ProvidesNavigatorFactory;
import io.gallero.sdk.ui.utils.navigator.Navigator;
import io.gallero.sdk.ui.view.barcode.BarcodeCameraFragment;
import io.gallero.sdk.ui.view.barcode.BarcodeCameraFragment_MembersInjector;
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter;
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase;

import javax.inject.Provider;

public final class DaggerBarcodeCameraComponent implements BarcodeCameraComponent {
  /**
   * DoubleCheck makes the first get create the Navigator, and every later get returns that same
   * object for this component's lifetime.
   */
  private Provider<Navigator> providesNavigatorProvider;

  private SDKUIComponent sDKUIComponent;

  private DaggerBarcodeCameraComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * A null Context from the parent makes checkNotNull throw NullPointerException during injection,
   * before the use case is ever used.
   */
  private CheckCameraPermissionUseCase getCheckCameraPermissionUseCase() {
    return new CheckCameraPermissionUseCase(Preconditions.checkNotNull(sDKUIComponent.provideContext(), "Cannot return null from a non-@Nullable component method"));
  }

  private BarcodeCameraPresenter getBarcodeCameraPresenter() {
    return new BarcodeCameraPresenter(getCheckCameraPermissionUseCase(), providesNavigatorProvider.get());
  }

  private void initialize(final Builder builder) {
    this.sDKUIComponent = builder.sDKUIComponent;
    this.providesNavigatorProvider = DoubleCheck.provider(NavigatorModule_ProvidesNavigatorFactory.create(builder.navigatorModule));
  }

  @Override
  public void inject(BarcodeCameraFragment barcodeCameraFragment) {
    injectBarcodeCameraFragment(barcodeCameraFragment);
  }

  @CanIgnoreReturnValue
  private BarcodeCameraFragment injectBarcodeCameraFragment(BarcodeCameraFragment instance) {
    // The fragment's use case is set first; the presenter built next calls the getter again and
    // receives a second, separate use case.
    BarcodeCameraFragment_MembersInjector.injectCheckCameraPermissionUseCase(instance, getCheckCameraPermissionUseCase());
    BarcodeCameraFragment_MembersInjector.injectBarcodeCameraPresenter(instance, getBarcodeCameraPresenter());
    return instance;
  }

  public static final class Builder {
    private NavigatorModule navigatorModule;

    private SDKUIComponent sDKUIComponent;

    private Builder() {
    }

    public BarcodeCameraComponent build() {
      // Both inputs are mandatory, and build throws IllegalStateException naming the missing type
      // rather than letting a null reach injection.
      if (navigatorModule == null) {
        throw new IllegalStateException(NavigatorModule.class.getCanonicalName() + " must be set");
      }
      if (sDKUIComponent == null) {
        throw new IllegalStateException(SDKUIComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerBarcodeCameraComponent(this);
    }

    public Builder navigatorModule(NavigatorModule navigatorModule) {
      // A null argument is rejected here at once, so a null module can never reach build.
      this.navigatorModule = Preconditions.checkNotNull(navigatorModule);
      return this;
    }

    public Builder sDKUIComponent(SDKUIComponent sDKUIComponent) {
      this.sDKUIComponent = Preconditions.checkNotNull(sDKUIComponent);
      return this;
    }
  }
}
