/*
 * Camera view of the MRZ scanner. When the camera reports open, it waits
 * CAMERA_OPENED_DELAY_MILLIS before marking it open, focusing, and then applying and following the
 * flash state. updateState hooks the state's permission and close events: a grant resumes the
 * preview, and a close event shuts the camera. Every preview frame reaches handleFrame. While the
 * camera is open and no read is running, handleFrame maps the finder into frame coordinates and
 * runs the recognizer on the io scheduler, handing results to the listener on the main thread.
 * Closing resets the open flag and drops all subscriptions.
 */
package io.gallero.sdk.ui.view.mrz

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.app.ActivityCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.gallero.mrzscanner.MRZRecognizer
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.R
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import net.syvodor.snap.camera.CameraOpenCallback
import net.syvodor.snap.camera.CameraPreviewMode
import net.syvodor.snap.camera.GalleroCameraView
import net.syvodor.snap.camera.PreviewBuffer

/**
 * The MRZ scanner's camera view: the camera with a finder, whose part of each frame is read by
 * [MRZRecognizer] in the background, one frame at a time.
 */
class MRZCameraView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), IMRZCameraView, PreviewBuffer.FrameHandler {

    companion object {
        /** Delay between the camera being opened and frames being read. */
        @JvmField
        var CAMERA_OPENED_DELAY_MILLIS: Long = 300
    }

    private var state = IMRZCameraView.State.DEFAULT
    private var listener = IMRZCameraView.Listener.NULL
    /**
     * Atomic because both flags are touched from the frame callback and from Rx callbacks.
     */
    private val cameraOpened = AtomicBoolean(false)
    private val recognizing = AtomicBoolean(false)
    private var recognizer: MRZRecognizer? = null
    /**
     * Holds the flash, permission, close and recognition subscriptions alike; closeCamera clears
     * them all.
     */
    private val subscriptions = CompositeDisposable()
    private val galleroCameraView: GalleroCameraView

    init {
        LayoutInflater.from(context).inflate(R.layout.mrz_camera_view, this, true)
        galleroCameraView = findViewById(R.id.galleroCameraView)
        findViewById<TextView>(R.id.cancelBtn).setOnClickListener { listener.onCancelClicked() }
        findViewById<CheckableFrameLayout>(R.id.flashBtn).setOnClickListener { listener.onFlashClicked() }
        findViewById<Button>(R.id.enableCameraBtn).setOnClickListener { listener.onActivateCameraPermission() }
        // finderArea relies on this mode: the frame scaled to cover the whole view, centred.
        galleroCameraView.setPreviewMode(CameraPreviewMode.FILL_IN)
        galleroCameraView.previewBuffer.addFrameHandler(this)
        galleroCameraView.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                // The delayed block reads state.flash when it runs, so the latest flash choice is
                // applied.
                galleroCameraView.postDelayed({
                    cameraOpened.set(true)
                    galleroCameraView.continuousFocus()
                    galleroCameraView.useFlash(state.flash.value!!)
                    listener.onCameraOpened()
                    // Subscribed only once the camera is open, and re-added on every open because
                    // closing clears it.
                    subscriptions.add(state.flash
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { updateFlashState(it) })
                }, CAMERA_OPENED_DELAY_MILLIS)
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closeCamera()
    }

    override fun setListener(listener: IMRZCameraView.Listener) {
        this.listener = listener
    }

    override fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        when (cameraOrientationMode) {
            CameraOrientationMode.PORTRAIT -> galleroCameraView.lockToPortrait(true)
            CameraOrientationMode.LANDSCAPE -> galleroCameraView.lockToLandscape(true)
            else -> {}
        }
    }

    override fun updateState(newState: IMRZCameraView.State) {
        state = newState
        // A grant resumes the preview and hides the permission panel. A denial shows the panel
        // only when the system suggests a rationale. The cast needs the view to live in an
        // Activity context.
        subscriptions.add(state.cameraPermissionGranted
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { granted ->
                    if (granted) {
                        galleroCameraView.onResume()
                        findViewById<LinearLayout>(R.id.cameraPermissionView).visibility = View.GONE
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.CAMERA)) {
                        findViewById<LinearLayout>(R.id.cameraPermissionView).visibility = View.VISIBLE
                    }
                })
        // Closing clears every subscription, these included, so later events are heard only after
        // updateState runs again.
        subscriptions.add(state.cameraClosed
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { closeCamera() })
    }

    private fun closeCamera() {
        cameraOpened.set(false)
        galleroCameraView.onPause()
        subscriptions.clear()
    }

    private fun updateFlashState(flash: Boolean) {
        // Skipped before the camera opens; the open callback applies the latest value itself.
        if (cameraOpened.get()) {
            findViewById<CheckableFrameLayout>(R.id.flashBtn).isChecked = flash
            galleroCameraView.useFlash(flash)
        }
    }

    /**
     * Reads the part of the frame under the finder, unless the previous frame is still being read.
     */
    override fun handleFrame(frame: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect?): Boolean {
        // compareAndSet claims the recognizing flag only when it is free, so at most one frame is
        // read at a time and the rest are refused.
        if (!cameraOpened.get() || !recognizing.compareAndSet(false, true)) {
            return false
        }
        // Computed from the current view geometry before the background read starts.
        val area = finderArea(width, height, frameOrientation)
        // doFinally frees the flag after success or failure, letting the next frame in.
        subscriptions.add(Flowable.fromCallable { recognizer().recognizeInAreaNV21(frame, width, height, frameOrientation, area) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { recognizing.set(false) }
                .subscribe { listener.mrzCodeScanned(it) })
        return true
    }

    /**
     * The recognizer gets the directory that holds the MRZ trained data file.
     */
    private fun recognizer(): MRZRecognizer = recognizer ?: MRZRecognizer(
            GalleroSDK(context.applicationContext as Application).sdkComponent.blobManger().mrzTraineddataFile.parent)
            .also { recognizer = it }

    /**
     * The finder's rectangle in the frame: the frame fills the camera view upright, centred.
     */
    private fun finderArea(width: Int, height: Int, frameOrientation: Int): Rect {
        val toUpright = Matrix()
        // Rotating by the frame orientation turns the raw frame upright, e.g. a 1920x1080 frame at
        // 90 maps to the rectangle from (-1080, 0) to (0, 1920).
        toUpright.postRotate(frameOrientation.toFloat())
        val upright = RectF(0f, 0f, width.toFloat(), height.toFloat())
        toUpright.mapRect(upright)
        // Shifting by the rotated corner puts the upright frame at the origin, 1080 wide and 1920
        // high in that example.
        toUpright.postTranslate(-upright.left, -upright.top)
        // The larger ratio makes the frame cover the view; a 720x1440 view gives max(0.667, 0.75)
        // = 0.75, so the frame shows as 810x1440.
        val scale = Math.max(galleroCameraView.width / upright.width(), galleroCameraView.height / upright.height())
        val finder = findViewById<View>(R.id.finder_overlay)
        val finderLocation = IntArray(2)
        val cameraLocation = IntArray(2)
        finder.getLocationInWindow(finderLocation)
        galleroCameraView.getLocationInWindow(cameraLocation)
        // The bracket is half the cut-off part, negative when the frame overflows: (720 - 810) / 2
        // = -45, so a finder 60 px into the view starts at (60 + 45) / 0.75 = 140 in the frame.
        val left = (finderLocation[0] - cameraLocation[0] - (galleroCameraView.width - upright.width() * scale) / 2) / scale
        val top = (finderLocation[1] - cameraLocation[1] - (galleroCameraView.height - upright.height() * scale) / 2) / scale
        val area = RectF(left, top, left + finder.width / scale, top + finder.height / scale)
        // Clips the area to the upright frame where the finder reaches beyond it.
        area.intersect(0f, 0f, upright.width(), upright.height())
        val toFrame = Matrix()
        // The inverse takes the area back to raw frame coordinates, which the recognizer receives
        // together with the orientation.
        toUpright.invert(toFrame)
        toFrame.mapRect(area)
        return Rect(area.left.toInt(), area.top.toInt(), area.right.toInt(), area.bottom.toInt())
    }
}
