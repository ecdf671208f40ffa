package io.gallero.sdk.ui.di.components;

import io.gallero.sdk.ui.view.camera.CameraFragment;

/**
 * Injects the document scanner screen.
 */
public interface CameraComponent {
    /**
     * Assigns the screen's injected fields.
     */
    void inject(CameraFragment cameraFragment);
}
