/*
 * Builds InternalPageStorage objects from an Application, either through an injected Provider (get
 * and provideInstance) or from a ready value (newInternalPageStorage). Each get reads the
 * Application provider again and constructs a new storage object. Nothing is cached here, so any
 * single-instance behaviour has to come from a wrapper around this factory.
 */
package io.gallero.sdk.persistence;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InternalPageStorage_Factory implements Factory<InternalPageStorage> {
  private final Provider<Application> applicationProvider;

  public InternalPageStorage_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public InternalPageStorage get() {
    return provideInstance(applicationProvider);
  }

  public static InternalPageStorage provideInstance(Provider<Application> applicationProvider) {
    return new InternalPageStorage(applicationProvider.get());
  }

  public static InternalPageStorage_Factory create(Provider<Application> applicationProvider) {
    return new InternalPageStorage_Factory(applicationProvider);
  }

  public static InternalPageStorage newInternalPageStorage(Application application) {
    return new InternalPageStorage(application);
  }
}
