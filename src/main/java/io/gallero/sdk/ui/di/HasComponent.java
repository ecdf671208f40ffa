package io.gallero.sdk.ui.di;

/**
 * Implemented by the activities that host the SDK's fragments: gives them the component they are
 * injected from.
 */
public interface HasComponent<C> {
    /**
     * Fragments reach their component through the activity that hosts them.
     */
    C getComponent();
}
