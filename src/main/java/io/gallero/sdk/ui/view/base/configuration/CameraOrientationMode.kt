package io.gallero.sdk.ui.view.base.configuration

/**
 * Whether a camera screen is locked to portrait, to landscape, or follows the device (NONE).
 */
enum class CameraOrientationMode {
    PORTRAIT,
    LANDSCAPE,
    /**
     * No lock call is made, and an earlier lock is not undone.
     */
    NONE
}
