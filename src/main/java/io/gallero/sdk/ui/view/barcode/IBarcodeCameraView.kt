/*
 * The contract between a barcode camera view and whatever drives it. The driver hands the view a
 * State of Rx processors to follow. The view reports taps, camera opening, permission checks and
 * scan results back through its Listener. Orientation lock and the accepted barcode formats are
 * set through plain setters.
 */
package io.gallero.sdk.ui.view.barcode

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode

/**
 * The barcode scanner's camera view: camera and flash events are processors inside the state;
 * flash and permission start as false.
 */
interface IBarcodeCameraView : StatelessView<IBarcodeCameraView.State> {

    /**
     * The publish processors pass on only signals sent after a subscriber joins, while the
     * behavior processors also give a new subscriber their latest value.
     */
    data class State(
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /**
             * Built once, so every holder of DEFAULT shares the same processors and sees the
             * others' emissions.
             */
            val DEFAULT = State()
        }
    }

    interface Listener {
        fun onCameraOpened()
        fun onActivateCameraPermission()
        fun checkCameraPermission()
        fun onCancelClicked()
        fun onFlashClicked()
        fun barcodeScanned(recognitionResult: BarcodeScanningResult?)

        companion object {
            // A listener that does nothing, for a view that has no real listener yet.
            val NULL: Listener = object : Listener {
                override fun onCameraOpened() {}

                override fun onActivateCameraPermission() {}

                override fun checkCameraPermission() {}

                override fun onCancelClicked() {}

                override fun onFlashClicked() {}

                override fun barcodeScanned(recognitionResult: BarcodeScanningResult?) {}
            }
        }
    }

    fun setListener(listener: Listener)

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode)

    fun setBarcodeFormatsFilter(barcodeFormatsFilter: List<BarcodeFormat>)
}
