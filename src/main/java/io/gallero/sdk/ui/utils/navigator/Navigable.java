package io.gallero.sdk.ui.utils.navigator;

/**
 * A screen with its own navigator.
 */
public interface Navigable {
    Navigator getNavigator();
}
