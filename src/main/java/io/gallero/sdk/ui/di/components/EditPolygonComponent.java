/*
 * Lets a Dagger component fill the injected fields of EditPolygonFragment.
 */
package io.gallero.sdk.ui.di.components;

import io.gallero.sdk.ui.view.edit.EditPolygonFragment;

/**
 * Injects the cropping screen.
 */
public interface EditPolygonComponent {
    void inject(EditPolygonFragment editPolygonFragment);
}
