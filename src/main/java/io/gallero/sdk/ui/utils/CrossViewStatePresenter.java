package io.gallero.sdk.ui.utils;

/**
 * A presenter whose state outlives its views: a view that resumes it is handed the current state.
 */
public abstract class CrossViewStatePresenter<S, V extends StatelessView<S>> {
    protected S state;
    protected V view;

    public void resume(V view) {
        this.view = view;
        // Before the first updateState there is nothing to show, so the view is not called.
        if (state != null) {
            view.updateState(state);
        }
    }

    public void pause() {
        // The state is kept while no view is attached, ready for the next resume.
        view = null;
    }

    public void updateState(S newState) {
        // Stored even while paused, so a later resume shows the newest state.
        state = newState;
        if (view != null) {
            view.updateState(newState);
        }
    }
}
