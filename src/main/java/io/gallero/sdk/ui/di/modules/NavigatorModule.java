/*
 * Dagger module that supplies a Navigator by asking the screen it was built with.
 */
package io.gallero.sdk.ui.di.modules;

import dagger.Module;
import dagger.Provides;

import io.gallero.sdk.ui.utils.navigator.Navigable;
import io.gallero.sdk.ui.utils.navigator.Navigator;

/**
 * Provides the navigator of the screen being injected.
 */
@Module
public class NavigatorModule {
    private final Navigable navigable;

    public NavigatorModule(Navigable navigable) {
        this.navigable = navigable;
    }

    @Provides
    Navigator providesNavigator() {
        // Asks the screen on every provision instead of caching, so it returns whatever navigator
        // the screen holds at that moment.
        return navigable.getNavigator();
    }
}
