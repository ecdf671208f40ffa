package io.gallero.sdk.ui.di.components;

import io.gallero.sdk.ui.view.barcode.BarcodeCameraFragment;

/**
 * Injects the barcode scanner screen.
 */
public interface BarcodeCameraComponent {
    /**
     * Assigns the screen's injected fields.
     */
    void inject(BarcodeCameraFragment barcodeCameraFragment);
}
