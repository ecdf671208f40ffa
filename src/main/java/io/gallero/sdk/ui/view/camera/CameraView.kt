/*
 * Runs a document-capture camera screen. It inflates its layout, sends button clicks to a
 * listener, and attaches a contour detector and an auto-snapping controller to the inner camera
 * view. The screen is driven by Flowable streams in an ICameraView.State. Some are subscribed in
 * updateState; others are subscribed 300 ms after the camera reports it opened. All of them share
 * one CompositeDisposable, which closeCamera clears. Detection results become timed hint texts,
 * and captured pictures are handed to the listener.
 */
package io.gallero.sdk.ui.view.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import io.gallero.sdk.R
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.android.synthetic.main.camera_view.view.*

import net.syvodor.snap.camera.AutoSnappingController
import net.syvodor.snap.camera.CameraOpenCallback
import net.syvodor.snap.camera.CameraPreviewMode
import net.syvodor.snap.camera.ContourDetectorFrameHandler
import net.syvodor.snap.camera.PictureCallback
import net.syvodor.snap.lib.detector.DetectionResult

class CameraView : FrameLayout, ICameraView, PictureCallback, ContourDetectorFrameHandler.ResultHandler {

    companion object {
        /**
         * How long a hint stays visible after it is shown; each new, different detection result
         * restarts this timer.
         */
        private const val HINT_DELAY_MS: Long = 5000
        /**
         * Wait after the open callback before focus, flash, the listener call and the mode
         * subscriptions are applied.
         */
        private const val CAMERA_OPENED_DELAY_MILLIS: Long = 300
    }

    private val autoSnappingController: AutoSnappingController
    /**
     * Both are created in the constructor; the frame handler must exist first because the
     * controller is attached with it.
     */
    private val contourDetectorFrameHandler: ContourDetectorFrameHandler

    /**
     * Set true by the open callback and false by closeCamera; while false, updateFlashState and
     * updateMultiPageState change nothing.
     */
    private val cameraOpened = AtomicBoolean(false)

    /**
     * Replaced by updateState; the delayed open callback reads whichever state is current when it
     * runs, not the one at open time.
     */
    private var state = ICameraView.State.DEFAULT
    /**
     * Starts as ICameraView.Listener.NULL, so the click lambdas can call it without a null check
     * before setListener is called.
     */
    private var listener = ICameraView.Listener.NULL
    /**
     * Holds every subscription made here, from subscribeViews, the open callback and
     * updateAutoSnappingState; closeCamera clears them all together.
     */
    private val subscriptions = CompositeDisposable()
    private var ignoreBadAspectRatio: Boolean = false
    /**
     * Last result turned into a hint; used to skip identical results, and reset to null when the
     * hint is hidden.
     */
    var previousDetectionResult: DetectionResult? = null
    /**
     * When empty, the save button uses the snapped_pages_count plural resource; otherwise the
     * count is followed by this text.
     */
    var pageText: String = ""

    /**
     * Each custom hint text overrides its theme attribute; an empty string means the theme
     * attribute's resource is used.
     */
    var hintTooDark: String = ""
    var hintTooNoisy: String = ""
    var hintNothingDetected: String = ""
    var hintBadAspectRatio: String = ""
    var hintBadAngles: String = ""
    var hintTooSmall: String = ""
    var hintDontMove: String = ""

    /**
     * Only hideHintRunnable is posted here, so removing all its callbacks cancels just the pending
     * hide.
     */
    var hintHandler = Handler()

    /**
     * Resetting previousDetectionResult lets the same result show its hint again after the label
     * has been hidden.
     */
    private val hideHintRunnable = {
        findViewById<TextView>(R.id.hint).visibility = View.GONE
        previousDetectionResult = null
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Attaches the inflated layout to this view; the synthetic view properties used below
        // resolve only after this call.
        LayoutInflater.from(context).inflate(R.layout.camera_view, this, true)

        contourDetectorFrameHandler = ContourDetectorFrameHandler.attach(galleroCameraView)
        autoSnappingController = AutoSnappingController.attach(galleroCameraView, contourDetectorFrameHandler)

        cancelBtn.setOnClickListener { listener.onCancelClicked() }
        saveBtn.setOnClickListener { listener.onSavePagesClicked() }
        autoSnapBtn.setOnClickListener { listener.onAutoSnappingClicked() }
        multiPageBtn.setOnClickListener { listener.onMultiPageClicked() }
        flashBtn.setOnClickListener { listener.onFlashClicked() }
        // The button stays disabled until updateCameraMode re-enables it after processing.
        shutterBtn.setOnClickListener {
            shutterBtn.isEnabled = false
            galleroCameraView.takePicture(false)
        }
        enableCameraBtn.setOnClickListener { listener.onActivateCameraPermission() }

        // Runs after the click listeners are set; detection and snapping start disabled until a
        // camera mode turns them on.
        initCameraView()
    }

    /**
     * Clearing the flag first makes flash and multi-page updates no-ops. Clearing the composite
     * also drops the subscriptions made in subscribeViews, so nothing is observed again until
     * updateState or another camera open.
     */
    private fun closeCamera() {
        cameraOpened.set(false)
        galleroCameraView.onPause()
        subscriptions.clear()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closeCamera()
    }

    override fun setCameraPreviewMode(cameraPreviewMode: CameraPreviewMode) {
        galleroCameraView.setPreviewMode(cameraPreviewMode)
    }

    override fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean) {
        this.ignoreBadAspectRatio = ignoreBadAspectRatio
        autoSnappingController.setIgnoreBadAspectRatio(ignoreBadAspectRatio)
    }

    /**
     * The lock is applied once; nothing here unlocks an orientation set earlier.
     */
    override fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        when (cameraOrientationMode) {
            CameraOrientationMode.PORTRAIT -> galleroCameraView.lockToPortrait(true)
            CameraOrientationMode.LANDSCAPE -> galleroCameraView.lockToLandscape(true)
        }
    }

    private fun initCameraView() {

        galleroCameraView.setPreviewMode(CameraPreviewMode.FILL_IN)

        // The camera view calls this once the camera is opened; onResume, which is called in
        // subscribeViews, is the only start call shown here.
        galleroCameraView.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {

                cameraOpened.set(true)

                // Deferred by CAMERA_OPENED_DELAY_MILLIS; the body uses the camera and subscribes
                // the state streams only after that wait.
                galleroCameraView.postDelayed({

                    galleroCameraView.continuousFocus()

                    galleroCameraView.useFlash(state.flash.value)

                    listener.onCameraOpened()

                    // combineLatest waits until all three streams have emitted. After that, any
                    // change yields a new CameraMode; for example, pictureProcessing turning true
                    // while autoSnapping and multiPage stay true gives CameraMode(true, true,
                    // true).
                    subscriptions.add(
                            Flowable.combineLatest(
                                    state.autoSnapping,
                                    state.pictureProcessing,
                                    state.multiPage,
                                    Function3<Boolean, Boolean, Boolean, CameraMode> { autoSnapping, pictureProcessing, multiPage ->
                                        CameraMode(autoSnapping, pictureProcessing, multiPage)
                                    }
                            )
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { updateCameraMode(it) }
                    )

                    subscriptions.add(
                            state.flash
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { updateFlashState(it) }
                    )

                    subscriptions.add(
                            state.multiPage
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { updateMultiPageState(it) }
                    )

                    // Shows the startup message while the stream emits true and hides it on false.
                    subscriptions.add(
                            state.showStartupMessage
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        startup_massage.visibility = if (it) View.VISIBLE else View.GONE
                                    }
                    )

                }, CAMERA_OPENED_DELAY_MILLIS)
            }
        })

        // Both stay off until updateAutoSnappingState enables them; 75.0 and 80.0 are starting
        // thresholds that the setters below can replace.
        contourDetectorFrameHandler.isEnabled = false
        contourDetectorFrameHandler.setAcceptedAngleScore(75.0)
        contourDetectorFrameHandler.setAcceptedSizeScore(80.0)
        // The polygon view and this view each get every detection result; this view turns them
        // into hints.
        contourDetectorFrameHandler.addResultHandler(polygonView)
        contourDetectorFrameHandler.addResultHandler(this)

        autoSnappingController.isEnabled = false

        // Registers onPictureTaken for both manual shutter presses and captures triggered by the
        // controller.
        galleroCameraView.addPictureCallback(this)
    }

    override fun setListener(listener: ICameraView.Listener) {
        this.listener = listener
    }

    /**
     * Swaps in the new state and subscribes its streams; subscriptions already in the composite
     * remain until closeCamera clears them.
     */
    override fun updateState(newState: ICameraView.State) {
        state = newState
        subscribeViews()
    }

    private fun subscribeViews() {

        subscriptions.add(
                state.cameraPermissionGranted
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The camera is resumed only when permission is reported as granted; a
                            // false value just updates the permission view.
                            if (it) galleroCameraView.onResume()
                            updateCameraPermissionView(it)
                        }
        )

        // Any emission closes the camera, whatever the value.
        subscriptions.add(
                state.cameraClosed
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { closeCamera() }
        )

        subscriptions.add(
                state.snappedPagesCount
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { updateSaveBtn(it) }
        )
    }

    @SuppressLint("SetTextI18n")
    private fun updateSaveBtn(snappedPagesCount: Int) {
        // An empty pageText selects the plural resource, with the count used both as quantity and
        // as format argument.
        if (pageText == "") {
            saveBtn.text = resources.getQuantityString(R.plurals.snapped_pages_count, snappedPagesCount, snappedPagesCount)
        } else {
            saveBtn.text = "$snappedPagesCount $pageText"
        }
        // With 0 pages the button is hidden; with 3 it shows, for example, "3 " followed by
        // pageText.
        saveBtn.visibility = if (snappedPagesCount > 0) View.VISIBLE else View.GONE
    }

    private fun updateCameraPermissionView(cameraPermissionGranted: Boolean) {
        if (cameraPermissionGranted) {
            cameraPermissionView.visibility = View.GONE
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this.context as Activity, Manifest.permission.CAMERA)) {
            cameraPermissionView.visibility = View.VISIBLE
        }
    }

    /**
     * Called for each combined mode. While processing, it locks every control and stops detection;
     * once processing ends, it restores the view and restarts the preview.
     */
    internal fun updateCameraMode(mode: CameraMode) {

        progressView.visibility = if (mode.pictureProcessing) View.VISIBLE else View.GONE

        flashBtn.isEnabled = !mode.pictureProcessing
        autoSnapBtn.isEnabled = !mode.pictureProcessing
        multiPageBtn.isEnabled = !mode.pictureProcessing

        shutterBtn.isEnabled = !mode.pictureProcessing
        saveBtn.isEnabled = !mode.pictureProcessing

        // Detection, snapping, the polygon, the shutter and the hint are all turned off, so no new
        // capture can start during processing.
        if (mode.pictureProcessing) {

            contourDetectorFrameHandler.isEnabled = false
            autoSnappingController.isEnabled = false
            polygonView.visibility = View.GONE
            shutterBtn.visibility = View.GONE

            hint.visibility = View.GONE

        } else {

            // Restores the shutter and the detection settings for the current auto-snap value,
            // then reapplies the current flash value before restarting the preview.
            updateAutoSnappingState(mode.autoSnapping)

            cameraTopToolbar.visibility = View.VISIBLE
            galleroCameraView.useFlash(this.state.flash.value)

            galleroCameraView.continuousFocus()
            galleroCameraView.startPreview()
        }

    }

    /**
     * Mirrors the flash value on the button and the camera, but only while the camera is marked
     * open.
     */
    internal fun updateFlashState(flash: Boolean) {
        if (cameraOpened.get()) {
            (flashBtn as CheckableFrameLayout).isChecked = flash
            galleroCameraView.useFlash(flash)
        }
    }

    /**
     * Only updates the button check mark; no camera setting depends on multi-page here.
     */
    internal fun updateMultiPageState(multiPage: Boolean) {
        if (cameraOpened.get()) {
            (multiPageBtn as CheckableFrameLayout).isChecked = multiPage
        }
    }

    /**
     * Shows the auto or manual shutter look and the polygon overlay to match autoSnap; it also
     * hides any hint when auto-snapping is turned off.
     */
    private fun updateAutoSnappingState(autoSnap: Boolean) {
        (autoSnapBtn as CheckableFrameLayout).isChecked = autoSnap

        polygonView.visibility = if (autoSnap) View.VISIBLE else View.GONE
        shutterBtn.visibility = View.VISIBLE
        if (autoSnap) shutterBtn.showAutoButton() else shutterBtn.showManualButton()

        if (!autoSnap) hint.visibility = View.GONE

        // Contour detection follows the flag at once, so hints and the polygon react before
        // snapping itself is switched.
        contourDetectorFrameHandler.isEnabled = autoSnap

        // The controller is switched only after a one-second delay, while contour detection is
        // switched at once. The callback applies its captured value only while the button still
        // shows it.
        subscriptions.add(
                Flowable
                        .fromCallable { Signal() }
                        .delay(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Runs on the main thread one second later, so it re-reads the button
                            // state first; if auto-snapping was switched during the delay, the
                            // stale value is not applied.
                            if ((autoSnapBtn as CheckableFrameLayout).isChecked == autoSnap) {
                                autoSnappingController.isEnabled = autoSnap
                            }
                        }
        )
    }

    /**
     * Forwards each detection result to the hint logic through hint.post, which runs it on the UI
     * thread where the TextView can be changed.
     */
    override fun handleResult(detectedFrame: ContourDetectorFrameHandler.DetectedFrame): Boolean {

        hint.post {
            showUserGuidance(detectedFrame.detectionResult)
        }

        return false
    }

    private fun showUserGuidance(result: DetectionResult) {

        // Identical consecutive results are ignored, so a steady result neither resets the text
        // nor extends the five-second timer.
        if (previousDetectionResult == result) return

        // A new result cancels any pending hide, so the timer below starts over from this result.
        hintHandler.removeCallbacksAndMessages(null)

        // Each local helper uses the custom string if it is set; otherwise it reads the resource
        // id from the theme attribute and recycles the TypedArray in finally, even if the read
        // throws.
        fun showTooDarkHintUI() {
            if (hintTooDark == "") {
                hint.setText(
                        context.obtainStyledAttributes(intArrayOf(R.attr.too_dark_hint)).run {
                            try {
                                getResourceId(0, 0)
                            } finally {
                                recycle()
                            }
                        })
            } else {
                hint.text = hintTooDark
            }
        }

        fun showTooNoisyHintUI() {
            if (hintTooNoisy == "") {
                hint.setText(
                        context.obtainStyledAttributes(intArrayOf(R.attr.too_noisy_hint)).run {
                            try {
                                getResourceId(0, 0)
                            } finally {
                                recycle()
                            }
                        })
            } else {
                hint.text = hintTooNoisy
            }
        }

        fun showNothingDetectedHintUI() {
            if (hintNothingDetected == "") {
                hint.setText(
                        context.obtainStyledAttributes(intArrayOf(R.attr.nothing_detected_hint)).run {
                            try {
                                getResourceId(0, 0)
                            } finally {
                                recycle()
                            }
                        })
            } else {
                hint.text = hintNothingDetected
            }
        }

        // With ignoreBadAspectRatio set, this result shows the same dont-move hint as OK;
        // otherwise it shows the bad-aspect-ratio hint.
        fun showBadAspectRatioHintUI() {
            if (ignoreBadAspectRatio) {
                if (hintDontMove == "") {
                    hint.setText(
                            context.obtainStyledAttributes(intArrayOf(R.attr.dont_move_hint)).run {
                                try {
                                    getResourceId(0, 0)
                                } finally {
                                    recycle()
                                }
                            })
                } else {
                    hint.text = hintDontMove
                }
            } else {
                if (hintBadAspectRatio == "") {
                    hint.setText(
                            context.obtainStyledAttributes(intArrayOf(R.attr.bad_aspect_ratio_hint)).run {
                                try {
                                    getResourceId(0, 0)
                                } finally {
                                    recycle()
                                }
                            })
                } else {
                    hint.text = hintBadAspectRatio
                }
            }
        }

        fun showBadAnglesHintUI() {
            if (hintBadAngles == "") {
                hint.setText(
                        context.obtainStyledAttributes(intArrayOf(R.attr.bad_angles_hint)).run {
                            try {
                                getResourceId(0, 0)
                            } finally {
                                recycle()
                            }
                        })
            } else {
                hint.text = hintBadAngles
            }
        }

        fun showTooSmallHintUI() {
            if (hintTooSmall == "") {
                hint.setText(
                        context.obtainStyledAttributes(intArrayOf(R.attr.too_small_hint)).run {
                            try {
                                getResourceId(0, 0)
                            } finally {
                                recycle()
                            }
                        })
            } else {
                hint.text = hintTooSmall
            }
        }

        fun showDontMoveHintUI() {
            if (hintDontMove == "") {
                hint.setText(
                        context.obtainStyledAttributes(intArrayOf(R.attr.dont_move_hint)).run {
                            try {
                                getResourceId(0, 0)
                            } finally {
                                recycle()
                            }
                        })
            } else {
                hint.text = hintDontMove
            }
        }

        // Each known result chooses one hint, so exactly one branch sets the text before the label
        // is shown.
        when (result) {
            DetectionResult.ERROR_TOO_DARK -> showTooDarkHintUI()
            DetectionResult.ERROR_TOO_NOISY -> showTooNoisyHintUI()
            DetectionResult.ERROR_NOTHING_DETECTED -> showNothingDetectedHintUI()
            DetectionResult.OK_BUT_BAD_ASPECT_RATIO -> showBadAspectRatioHintUI()
            DetectionResult.OK_BUT_BAD_ANGLES -> showBadAnglesHintUI()
            DetectionResult.OK_BUT_TOO_SMALL -> showTooSmallHintUI()
            DetectionResult.OK -> showDontMoveHintUI()
            else -> {
                // Any other result hides the hint and returns early; it is not stored as previous
                // and no hide timer is started.
                hint.visibility = View.GONE
                return
            }
        }

        // show the hint label
        hint.visibility = View.VISIBLE
        // hide the hint label after some time again
        hintHandler.postDelayed(hideHintRunnable, HINT_DELAY_MS)

        // Recorded only after a hint was shown; the early return above skips this step.
        previousDetectionResult = result

    }

    /**
     * Turns the flash off before passing the image bytes and orientation to the listener; flash is
     * set again when updateCameraMode leaves processing.
     */
    override fun onPictureTaken(image: ByteArray, imageOrientation: Int) {
        galleroCameraView.useFlash(false)
        listener.pageSnapped(image, imageOrientation)
    }

    //region Input Parameters

    fun setAutosnappingSensitivity(sensitivity: Float) {
        // Passed straight to the controller; nothing here checks the range.
        autoSnappingController.setSensitivity(sensitivity)
    }

    /**
     * Replaces the starting value of 75.0 set in initCameraView.
     */
    fun setAcceptedAngleScore(acceptedAngleScore: Double) {
        contourDetectorFrameHandler.setAcceptedAngleScore(acceptedAngleScore)
    }

    /**
     * Replaces the starting value of 80.0 set in initCameraView.
     */
    fun setAcceptedSizeScore(acceptedSizeScore: Double) {
        contourDetectorFrameHandler.setAcceptedSizeScore(acceptedSizeScore)
    }

    //endregion Input Parameters

    internal data class CameraMode(val autoSnapping: Boolean, val pictureProcessing: Boolean, val multiPage: Boolean)

}
