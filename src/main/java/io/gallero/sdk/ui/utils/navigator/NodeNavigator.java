package io.gallero.sdk.ui.utils.navigator;

import fj.F;

/**
 * Runs, on the bound activity, the action of the first node whose filter accepts an event. While
 * no activity is bound, events are dropped.
 */
public class NodeNavigator<T> implements Navigator {

    /**
     * An event filter with the action it triggers.
     */
    public static final class NavigationNode<T> {
        private final F<Object, Boolean> filter;
        private final Nodes.Action2<T, Object> action;

        public NavigationNode(F<Object, Boolean> filter, Nodes.Action2<T, Object> action) {
            this.filter = filter;
            this.action = action;
        }
    }

    private final fj.data.List<NavigationNode<T>> nodes;
    private T activity;

    public NodeNavigator(fj.data.List<NavigationNode<T>> nodes) {
        this.nodes = nodes;
    }

    @SuppressWarnings("unchecked")
    public void bind(Object activity) {
        // The cast is unchecked, so a wrong activity type only fails once an action uses it.
        this.activity = (T) activity;
    }

    public void unbind() {
        activity = null;
    }

    @Override
    public void navigate(Object event) {
        // Copied into a local so that an unbind during the actions cannot clear the target
        // halfway.
        T target = activity;
        if (target == null) {
            return;
        }
        // Only the first matching node runs, so the order of the nodes decides which action wins.
        for (NavigationNode<T> node : nodes) {
            if (node.filter.f(event)) {
                node.action.call(target, event);
                return;
            }
        }
    }
}
