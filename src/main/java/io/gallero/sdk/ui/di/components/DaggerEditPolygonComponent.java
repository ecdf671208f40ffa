/*
 * Supplies an EditPolygonFragment with one EditPolygonPresenter, built from a graph of providers
 * that initialize wires once. Nested Provider classes adapt the parent SDKUIComponent's methods
 * (context, page file storage, background and UI schedulers) into Providers, because the
 * PageProcessor and presenter factories take Providers rather than values. The Navigator and the
 * presenter are both memoized with DoubleCheck, so repeated inject calls on one component hand
 * each fragment the same presenter. The parent is only called when an adapter's get runs.
 */
package io.gallero.sdk.ui.di.components;

import android.content.Context;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.reactivex.Scheduler;
import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.process.PageProcessor_Factory;
import io.gallero.sdk.ui.di.modules.NavigatorModule;
import io.gallero.sdk.ui.di.modules.NavigatorModule_ProvidesNavigatorFactory;
import io.gallero.sdk.ui.utils.navigator.Navigator;
import io.gallero.sdk.ui.view.edit.EditPolygonFragment;
import io.gallero.sdk.ui.view.edit.EditPolygonFragment_MembersInjector;
import io.gallero.sdk.ui.view.edit.EditPolygonPresenter;
import io.gallero.sdk.ui.view.edit.EditPolygonPresenter_Factory;

import javax.inject.Provider;

public final class DaggerEditPolygonComponent implements EditPolygonComponent {
  /**
   * Forwards to the parent's provideContext on every get and caches nothing.
   */
  private ContextProvider provideContextProvider;

  private PageFileStorageProvider pageFileStorageProvider;

  /**
   * Combines the context and file-storage adapters; it is not wrapped in DoubleCheck, unlike the
   * Navigator and presenter providers.
   */
  private PageProcessor_Factory pageProcessorProvider;

  private Provider<Navigator> providesNavigatorProvider;

  private BackgroundTaskSchedulerProvider provideBackgroundTaskSchedulerProvider;

  private UiSchedulerProvider provideUiSchedulerProvider;

  /**
   * Memoized: the first get builds the presenter, and every later injection receives that same
   * object, so one presenter lives as long as this component.
   */
  private Provider<EditPolygonPresenter> editPolygonPresenterProvider;

  private DaggerEditPolygonComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider has to be assigned before it is passed to a factory that depends
   * on it. A factory keeps the reference it is given at creation, so reordering these lines would
   * hand it a field that is still null.
   */
  private void initialize(final Builder builder) {
    this.provideContextProvider = new ContextProvider(builder.sDKUIComponent);
    this.pageFileStorageProvider = new PageFileStorageProvider(builder.sDKUIComponent);
    this.pageProcessorProvider = PageProcessor_Factory.create(provideContextProvider, pageFileStorageProvider);
    this.providesNavigatorProvider = DoubleCheck.provider(NavigatorModule_ProvidesNavigatorFactory.create(builder.navigatorModule));
    this.provideBackgroundTaskSchedulerProvider = new BackgroundTaskSchedulerProvider(builder.sDKUIComponent);
    this.provideUiSchedulerProvider = new UiSchedulerProvider(builder.sDKUIComponent);
    // pageFileStorageProvider reaches the presenter twice: directly, and inside
    // pageProcessorProvider.
    this.editPolygonPresenterProvider = DoubleCheck.provider(EditPolygonPresenter_Factory.create(pageProcessorProvider, pageFileStorageProvider, providesNavigatorProvider, provideBackgroundTaskSchedulerProvider, provideUiSchedulerProvider));
  }

  @Override
  public void inject(EditPolygonFragment editPolygonFragment) {
    injectEditPolygonFragment(editPolygonFragment);
  }

  @CanIgnoreReturnValue
  private EditPolygonFragment injectEditPolygonFragment(EditPolygonFragment instance) {
    // Only the presenter is injected here; unlike the camera components, this fragment is given no
    // separate permission use case.
    EditPolygonFragment_MembersInjector.injectEditPolygonPresenter(instance, editPolygonPresenterProvider.get());
    return instance;
  }

  public static final class Builder {
    private NavigatorModule navigatorModule;

    private SDKUIComponent sDKUIComponent;

    private Builder() {
    }

    public EditPolygonComponent build() {
      // Both the module and the parent are required; build throws IllegalStateException naming
      // whichever is missing, checking the navigator module first.
      if (navigatorModule == null) {
        throw new IllegalStateException(NavigatorModule.class.getCanonicalName() + " must be set");
      }
      if (sDKUIComponent == null) {
        throw new IllegalStateException(SDKUIComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerEditPolygonComponent(this);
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

  /**
   * Each adapter holds the parent and waits until get to call it. A null result then throws
   * NullPointerException at that moment, not when the component is built.
   */
  private static class ContextProvider implements Provider<Context> {
    private final SDKUIComponent sDKUIComponent;

    ContextProvider(SDKUIComponent sDKUIComponent) {
      this.sDKUIComponent = sDKUIComponent;
    }

    @Override
    public Context get() {
      return Preconditions.checkNotNull(sDKUIComponent.provideContext(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class PageFileStorageProvider implements Provider<PageFileStorage> {
    private final SDKUIComponent sDKUIComponent;

    PageFileStorageProvider(SDKUIComponent sDKUIComponent) {
      this.sDKUIComponent = sDKUIComponent;
    }

    @Override
    public PageFileStorage get() {
      return Preconditions.checkNotNull(sDKUIComponent.pageFileStorage(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * The background and UI adapters share the type Provider<Scheduler>, so only the slot each fills
   * in the presenter factory tells them apart.
   */
  private static class BackgroundTaskSchedulerProvider implements Provider<Scheduler> {
    private final SDKUIComponent sDKUIComponent;

    BackgroundTaskSchedulerProvider(SDKUIComponent sDKUIComponent) {
      this.sDKUIComponent = sDKUIComponent;
    }

    @Override
    public Scheduler get() {
      return Preconditions.checkNotNull(sDKUIComponent.provideBackgroundTaskScheduler(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class UiSchedulerProvider implements Provider<Scheduler> {
    private final SDKUIComponent sDKUIComponent;

    UiSchedulerProvider(SDKUIComponent sDKUIComponent) {
      this.sDKUIComponent = sDKUIComponent;
    }

    @Override
    public Scheduler get() {
      return Preconditions.checkNotNull(sDKUIComponent.provideUiScheduler(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
