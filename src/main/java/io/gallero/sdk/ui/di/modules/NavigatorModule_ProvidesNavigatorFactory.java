/*
 * Dagger factory that gets the navigator from NavigatorModule each time get() is called.
 */
package io.gallero.sdk.ui.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.gallero.sdk.ui.utils.navigator.Navigator;

/**
 * Dagger factory for the screen's navigator.
 */
public final class NavigatorModule_ProvidesNavigatorFactory implements Factory<Navigator> {
  private final NavigatorModule module;

  public NavigatorModule_ProvidesNavigatorFactory(NavigatorModule module) {
    this.module = module;
  }

  @Override
  public Navigator get() {
    // If the module returns null, this throws a NullPointerException carrying the quoted message
    // instead of injecting null.
    return Preconditions.checkNotNull(module.providesNavigator(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NavigatorModule_ProvidesNavigatorFactory create(NavigatorModule module) {
    return new NavigatorModule_ProvidesNavigatorFactory(module);
  }
}
