package io.gallero.sdk.ui.view.barcode.configuration

import android.os.Parcelable
import android.support.annotation.ColorInt

import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.parcel.Parcelize

/**
 * Barcode scanner customization.
 */
@Parcelize
class BarcodeScannerConfiguration(
    /**
     * Every setter writes one entry keyed by a BarcodeScannerConfigurationParams key; calling a
     * setter again replaces the earlier value, and a setting never set has no entry at all. Values
     * must be Serializable, which is why the formats filter takes an ArrayList rather than a plain
     * List.
     */
    val barcodeCameraConfiguration: MutableMap<String, Serializable> =
            HashMap<String, Serializable>()) : Parcelable {

    /**
     * Which formats of barcodes should be accepted by the scanner.
     */
    fun setBarcodeFormatsFilter(barcodeFormat: ArrayList<BarcodeFormat>) {
        // The list is stored as passed, so later changes the caller makes to the same list object
        // show up in this map too.
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.BARCODE_FORMATS_FILTER.key] = barcodeFormat
    }

    /**
     * Whether or not flash is enabled by default upon the start of the UI.
     */
    fun setFlashEnabled(flashEnabled: Boolean) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FLASH_ENABLED.key] = flashEnabled
    }

    /**
     * The display mode. See [CameraOrientationMode]
     */
    fun setOrientationLockMode(cameraOrientationMode: CameraOrientationMode) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.ORIENTATION_LOCK_MODE.key] = cameraOrientationMode
    }

    /**
     * Enable/disable success beep.
     */
    fun setSuccessBeepEnabled(successBeepEnabled: Boolean) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.SUCCESS_BEEP_ENABLED.key] = successBeepEnabled
    }

    /**
     * The background color of the top bar of the camera
     */
    fun setTopBarBackgroundColor(@ColorInt topBarBackgroundColor: Int) {
        // Colors are stored as packed ARGB ints, so the alpha byte is kept along with the color.
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.TOP_BAR_BACKGROUND_COLOR.key] = topBarBackgroundColor
    }

    /**
     * The color of the buttons and text in the top bar of the camera.
     */
    fun setTopBarButtonsColor(@ColorInt topBarButtonsColor: Int) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR.key] = topBarButtonsColor
    }

    /**
     * The color of the camera's overlay around the scan window. Its alpha channel may be set to an arbitrary value to make the overlay semi-transparent.
     */
    fun setCameraOverlayColor(@ColorInt cameraOverlayColor: Int) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.CAMERA_OVERLAY_COLOR.key] = cameraOverlayColor
    }

    /**
     * Finder view width
     */
    fun setFinderWidth(finderWidth: Int) {
        // Width and height are stored without any range check; zero or negative values go into the
        // map unchanged.
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_WIDTH.key] = finderWidth
    }

    /**
     * Finder view height
     */
    fun setFinderHeight(finderHeight: Int) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_HEIGHT.key] = finderHeight

    }

    /**
     * Finder view line width
     */
    fun setFinderLineWidth(finderLineWidth: Int) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_LINE_WIDTH.key] = finderLineWidth
    }

    /**
     * Finder view line color
     */
    fun setFinderLineColor(@ColorInt finderLineColor: Int) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_LINE_COLOR.key] = finderLineColor
    }

    /**
     * Finder view text hint color
     */
    fun setFinderTextHintColor(@ColorInt finderTextHintColor: Int) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_TEXT_HINT_COLOR.key] = finderTextHintColor
    }

    /**
     * The title of the button that closes the scanner.
     */
    fun setCancelButtonTitle(cancelButtonTitle: String) {
        // Strings are stored as given; an empty title is kept as an empty string, not dropped.
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.CANCEL_BUTTON_TITLE.key] = cancelButtonTitle
    }

    /**
     * The text hint that is shown in the camera view.
     */
    fun setFinderTextHint(finderTextHint: String) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_TEXT_HINT.key] = finderTextHint
    }

    /**
     * Defines the text that will be displayed if camera is not available.
     */
    fun setEnableCameraExplanationText(enableCameraExplanationText: String) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.ENABLE_CAMERA_EXPLANATION_TEXT.key] = enableCameraExplanationText
    }

    /**
     * Defines the text that will be displayed on the button that enables the camera
     * when the camera is not available.
     */
    fun setEnableCameraButtonTitle(enableCameraButtonTitle: String) {
        barcodeCameraConfiguration[BarcodeScannerConfigurationParams.ENABLE_CAMERA_BUTTON_TITLE.key] = enableCameraButtonTitle
    }
}
