/*
 * Defines the contract between a camera screen and its controller. The view takes configuration
 * through setters and reports user actions and captured images to a Listener. State holds the
 * reactive streams the view reads: PublishProcessors carry one-off camera open and close signals,
 * while BehaviorProcessors keep the latest flag or count. State.DEFAULT is a shared mutable
 * instance that reset replaces.
 */
package io.gallero.sdk.ui.view.camera

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import net.syvodor.snap.camera.CameraPreviewMode

interface ICameraView : StatelessView<ICameraView.State> {

    /**
     * PublishProcessors emit only to current subscribers, so a signal sent before subscribing is
     * lost; BehaviorProcessors replay their latest value to each new subscriber, starting from the
     * given default (autoSnapping true, snappedPagesCount 0).
     */
    data class State(val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
                     val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
                     val snappedPages: MutableList<Page> = mutableListOf(),
                     val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
                     val autoSnapping: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(true),
                     val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
                     val pictureProcessing: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
                     val multiPage: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
                     val snappedPagesCount: BehaviorProcessor<Int> = BehaviorProcessor.createDefault(0),
                     val showStartupMessage: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /**
             * Every reader of DEFAULT shares the same processors and list until reset is called.
             */
            var DEFAULT: State = State()

            /**
             * Subscribers of the old instance's processors stay attached to it and receive nothing
             * from the new State.
             */
            fun reset() {
                DEFAULT = State()
            }
        }
    }

    fun setListener(listener: Listener)

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode)

    fun setCameraPreviewMode(cameraPreviewMode: CameraPreviewMode)

    fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean)


    interface Listener {

        companion object {

            /**
             * Every method here does nothing, so NULL can stand in for a missing listener without
             * null checks.
             */
            val NULL = object : Listener {
                override fun checkCameraPermission() {
                }

                override fun onMultiPageClicked() {
                }

                override fun onCameraOpened() {
                }

                override fun onActivateCameraPermission() {
                }

                override fun onCancelClicked() {
                }

                override fun onAutoSnappingClicked() {
                }

                override fun onFlashClicked() {
                }

                override fun onSavePagesClicked() {
                }

                override fun pageSnapped(image: ByteArray, imageOrientation: Int) {
                }

            }

        }

        fun checkCameraPermission()

        fun onMultiPageClicked()

        fun onCameraOpened()

        fun onActivateCameraPermission()

        fun onCancelClicked()

        fun onAutoSnappingClicked()

        fun onFlashClicked()

        fun onSavePagesClicked()

        fun pageSnapped(image: ByteArray, imageOrientation: Int)

    }
}
