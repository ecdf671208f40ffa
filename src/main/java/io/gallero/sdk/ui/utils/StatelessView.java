package io.gallero.sdk.ui.utils;

/**
 * A view that shows whatever state it is handed.
 */
public interface StatelessView<S> {
    /**
     * Takes the whole state each time, so it must not rely on what it was handed before.
     */
    void updateState(S newState);
}
