package io.gallero.sdk.ui.di.components;

import io.gallero.sdk.ui.view.mrz.MRZCameraFragment;

/**
 * Injects the MRZ scanner screen.
 */
public interface MRZCameraComponent {
    /**
     * Assigns the screen's injected fields.
     */
    void inject(MRZCameraFragment mrzCameraFragment);
}
