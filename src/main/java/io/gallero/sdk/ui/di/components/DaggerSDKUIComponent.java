/*
 * Acts as the parent component that the screen components depend on, exposing schedulers, page
 * storage, blob helpers and a Context. The scheduler methods delegate to an RXModule, while every
 * other method forwards to an SdkComponent and rejects a null result with NullPointerException.
 * Nothing is cached here: each call asks the module or the SdkComponent again, so whether the
 * returned objects are shared depends on them. The Builder requires the SdkComponent and supplies
 * a default RXModule when none is given.
 */
package io.gallero.sdk.ui.di.components;

import android.content.Context;

import dagger.internal.Preconditions;

import io.reactivex.Scheduler;
import io.gallero.sdk.persistence.PageFileStorage;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageSettings;
import io.gallero.sdk.ui.di.modules.RXModule;
import io.gallero.sdk.ui.di.modules.RXModule_ProvideBackgroundTaskScheduler$gallero_sdk_ui_releaseFactory;
import io.gallero.sdk.ui.di.modules.RXModule_ProvideUiScheduler$gallero_sdk_ui_releaseFactory;

import net.syvodor.snap.blob.BlobFactory;
import net.syvodor.snap.blob.BlobManager;
import net.syvodor.snap.injection.SdkComponent;

public final class DaggerSDKUIComponent implements SDKUIComponent {
  private RXModule rXModule;

  private SdkComponent sdkComponent;

  private DaggerSDKUIComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Only copies the two references; no dependency is resolved until one of the accessor methods
   * below is called.
   */
  private void initialize(final Builder builder) {
    this.rXModule = builder.rXModule;
    this.sdkComponent = builder.sdkComponent;
  }

  @Override
  public Scheduler provideBackgroundTaskScheduler() {
    // The scheduler methods take no SdkComponent input; they depend only on the RXModule fixed at
    // build time.
    return RXModule_ProvideBackgroundTaskScheduler$gallero_sdk_ui_releaseFactory.proxyProvideBackgroundTaskScheduler$gallero_sdk_ui_release(rXModule);
  }

  @Override
  public Scheduler provideUiScheduler() {
    return RXModule_ProvideUiScheduler$gallero_sdk_ui_releaseFactory.proxyProvideUiScheduler$gallero_sdk_ui_release(rXModule);
  }

  @Override
  public PageStorage pageStorage() {
    return Preconditions.checkNotNull(sdkComponent.providePageStorage(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public PageStorageSettings pageStorageSettings() {
    return Preconditions.checkNotNull(sdkComponent.providePageStorageSettings(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public PageFileStorage pageFileStorage() {
    return Preconditions.checkNotNull(sdkComponent.providePageFileStorage(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public BlobManager blobManager() {
    // Delegates to blobManger on SdkComponent, spelled as it stands there.
    return Preconditions.checkNotNull(sdkComponent.blobManger(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public BlobFactory blobFactory() {
    return Preconditions.checkNotNull(sdkComponent.blobFactory(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public Context provideContext() {
    return Preconditions.checkNotNull(sdkComponent.provideContext(), "Cannot return null from a non-@Nullable component method");
  }

  public static final class Builder {
    private SdkComponent sdkComponent;

    private RXModule rXModule;

    private Builder() {
    }

    public SDKUIComponent build() {
      // The SdkComponent is mandatory because every non-scheduler method forwards to it; without
      // one, build throws IllegalStateException.
      if (sdkComponent == null) {
        throw new IllegalStateException(SdkComponent.class.getCanonicalName() + " must be set");
      }
      // The RXModule is optional: if rXModule(...) was never called, a new default module is
      // created here, and a module supplied by the caller takes its place.
      if (rXModule == null) {
        this.rXModule = new RXModule();
      }
      return new DaggerSDKUIComponent(this);
    }

    public Builder sdkComponent(SdkComponent sdkComponent) {
      // checkNotNull rejects a null argument at once, so passing null cannot clear a value that
      // was set earlier.
      this.sdkComponent = Preconditions.checkNotNull(sdkComponent);
      return this;
    }

    public Builder rXModule(RXModule rXModule) {
      this.rXModule = Preconditions.checkNotNull(rXModule);
      return this;
    }
  }
}
