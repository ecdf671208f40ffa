/*
 * Lists the sixteen settings of the barcode scanner screen, each constant carrying in key the
 * camelCase string it is stored under in the configuration map.
 */
package io.gallero.sdk.ui.view.barcode.configuration

/**
 * The settings of the barcode scanner screen, each under its key in the configuration map.
 */
enum class BarcodeScannerConfigurationParams(val key: String) {
    SUCCESS_BEEP_ENABLED("successBeepEnabled"),
    TOP_BAR_BACKGROUND_COLOR("topBarBackgroundColor"),
    TOP_BAR_BUTTONS_COLOR("topBarButtonsColor"),
    CAMERA_OVERLAY_COLOR("cameraOverlayColor"),
    FINDER_LINE_COLOR("finderLineColor"),
    FINDER_TEXT_HINT_COLOR("finderTextHintColor"),
    /**
     * The hint text itself; its colour is the entry above.
     */
    FINDER_TEXT_HINT("finderTextHint"),
    FINDER_WIDTH("finderWidth"),
    FINDER_HEIGHT("finderHeight"),
    FINDER_LINE_WIDTH("finderLineWidth"),
    CANCEL_BUTTON_TITLE("cancelButtonTitle"),
    ENABLE_CAMERA_EXPLANATION_TEXT("enableCameraExplanationText"),
    ENABLE_CAMERA_BUTTON_TITLE("enableCameraButtonTitle"),
    BARCODE_FORMATS_FILTER("barcodeFormatsFilter"),
    FLASH_ENABLED("flashEnabled"),
    ORIENTATION_LOCK_MODE("orientationLockMode")
}
