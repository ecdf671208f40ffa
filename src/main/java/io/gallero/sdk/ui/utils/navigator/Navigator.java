package io.gallero.sdk.ui.utils.navigator;

/**
 * Takes the navigation events of a screen.
 */
public interface Navigator {
    void navigate(Object event);
}
