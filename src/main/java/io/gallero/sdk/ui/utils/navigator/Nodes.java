package io.gallero.sdk.ui.utils.navigator;

import fj.F;

/**
 * Builds the nodes of a {@link NodeNavigator}.
 */
public final class Nodes {

    /**
     * An action on the bound activity and the event.
     */
    public interface Action2<A, B> {
        void call(A a, B b);
    }

    private Nodes() {
    }

    public static <T> NodeNavigator.NavigationNode<T> actionNode(F<Object, Boolean> filter, Action2<T, Object> action) {
        return new NodeNavigator.NavigationNode<>(filter, action);
    }

    /**
     * A filter that accepts the events equal to one of the given ones.
     */
    public static F<Object, Boolean> anyOf(fj.data.List<Object> events) {
        // Matching uses equals on each candidate, so a listed null throws; events without an
        // equals override match only the very instance that is listed.
        return event -> events.exists(candidate -> candidate.equals(event));
    }
}
