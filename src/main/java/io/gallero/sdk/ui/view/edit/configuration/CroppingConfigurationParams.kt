package io.gallero.sdk.ui.view.edit.configuration

/**
 * The settings of the cropping screen, each under its key in the configuration map.
 */
enum class CroppingConfigurationParams(val key: String) {
    PAGE("page"),
    /**
     * Key names must match what the cropping screen looks up.
     */
    POLYGON_COLOR("polygonColor"),
    POLYGON_COLOR_MAGNETIC("polygonColorMagnetic"),
    POLYGON_LINE_WIDTH("polygonLineWidth"),
    TOP_BAR_BACKGROUND_COLOR("topBarBackgroundColor"),
    TOP_BAR_BUTTONS_COLOR("topBarButtonsColor"),
    BOTTOM_BAR_BACKGROUND_COLOR("bottomBarBackgroundColor"),
    BOTTOM_BAR_BUTTONS_COLOR("bottomBarButtonsColor"),
    BACKGROUND_COLOR("backgroundColor"),
    CANCEL_BUTTON_TITLE("cancelButtonTitle"),
    ROTATE_BUTTON_TITLE("rotateButtonTitle"),
    DONE_BUTTON_TITLE("doneButtonTitle")
}
