/*
 * Defines the contract between an MRZ camera view and the object that listens to it. The view
 * keeps no state of its own beyond a State made of Rx processors, and it reports user and camera
 * events back through Listener. The publish processors carry one-off open and close signals, while
 * the behavior processors hold the latest permission and flash values, which both start at false.
 */
package io.gallero.sdk.ui.view.mrz

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode

interface IMRZCameraView : StatelessView<IMRZCameraView.State> {

    /**
     * Each processor is created once per State, so whoever holds the same State shares the same
     * streams. A new subscriber to a behavior processor gets its current value at once, while a
     * publish processor passes on only signals sent after subscription.
     */
    data class State(
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /**
             * DEFAULT is one shared instance, so every holder that takes it gets the same
             * processors.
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
        /**
         * The result is nullable, so implementations must handle a missing recognition.
         */
        fun mrzCodeScanned(recognitionResult: MRZRecognitionResult?)

        companion object {
            // NULL ignores every callback, which gives a do-nothing listener to use where no real
            // one is set.
            val NULL: Listener = object : Listener {
                override fun onCameraOpened() {}

                override fun onActivateCameraPermission() {}

                override fun checkCameraPermission() {}

                override fun onCancelClicked() {}

                override fun onFlashClicked() {}

                override fun mrzCodeScanned(recognitionResult: MRZRecognitionResult?) {}
            }
        }
    }

    fun setListener(listener: Listener)

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode)
}
