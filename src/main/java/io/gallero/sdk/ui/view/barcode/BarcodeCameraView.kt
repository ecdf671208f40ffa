/*
 * Hosts the barcode camera preview, its cancel, flash and enable-permission buttons, and a panel
 * asking for camera permission, and forwards clicks and scan results to the listener. State
 * arrives through updateState: a granted permission resumes the camera preview, and cameraClosed
 * pauses it. When the camera reports itself open, a detector frame handler is attached after a
 * delay, the flash is set from state, and later flash changes are followed. The cameraOpened flag
 * gates that delayed attach and the flash updates, and closeCamera resets it along with all
 * subscriptions.
 */
package io.gallero.sdk.ui.view.barcode

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.gallero.sdk.R
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.BarcodeDetectorFrameHandler
import io.gallero.sdk.barcode.BarcodeDetectorFrameHandler.ResultHandler
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import net.syvodor.snap.camera.CameraOpenCallback
import net.syvodor.snap.camera.CameraPreviewMode
import net.syvodor.snap.camera.GalleroCameraView
import java.util.concurrent.atomic.AtomicBoolean

class BarcodeCameraView : FrameLayout, IBarcodeCameraView, ResultHandler {

    companion object {
        /** Delay between the camera being opened and the detector being attached. */
        @JvmField
        var CAMERA_OPENED_DELAY_MILLIS: Long = 300 // ms
    }

    /**
     * Assigned only inside the delayed open callback, so reading it before the camera has opened
     * once would throw.
     */
    private lateinit var barcodeDetectorFrameHandler: BarcodeDetectorFrameHandler
    private var barcodeFormatsFilter: List<BarcodeFormat>? = null
    private var state = IBarcodeCameraView.State.DEFAULT
    private var listener = IBarcodeCameraView.Listener.NULL
    /**
     * Set by the camera open callback and cleared by closeCamera; read from the delayed runnable
     * and from updateFlashState.
     */
    private val cameraOpened = AtomicBoolean(false)

    /**
     * Holds both the state subscriptions from subscribeViews and the flash subscription added on
     * open; closeCamera clears them all.
     */
    private val subscriptions: CompositeDisposable = CompositeDisposable()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        LayoutInflater.from(context)
                .inflate(R.layout.barcode_camera_view, this, true)

        // The non-null assertions rely on barcode_camera_view containing these ids.
        findViewById<TextView>(R.id.cancelBtn)!!.setOnClickListener { listener.onCancelClicked() }

        findViewById<CheckableFrameLayout>(R.id.flashBtn)!!.setOnClickListener { listener.onFlashClicked() }

        findViewById<Button>(R.id.enableCameraBtn)!!.setOnClickListener { listener.onActivateCameraPermission() }

        initCameraView()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        closeCamera()
    }

    override fun setListener(listener: IBarcodeCameraView.Listener) {
        this.listener = listener
    }

    /**
     * Each call adds fresh permission and cameraClosed subscriptions for the new state to those
     * already held.
     */
    override fun updateState(newState: IBarcodeCameraView.State) {
        state = newState

        subscribeViews()
    }

    /**
     * Passes every result, null included, to the listener, which decides what to do with it.
     */
    override fun handleResult(recognitionResult: BarcodeScanningResult?): Boolean {
        listener.barcodeScanned(recognitionResult)
        return false
    }

    override fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        when (cameraOrientationMode) {
            CameraOrientationMode.PORTRAIT -> findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.lockToPortrait(true)
            CameraOrientationMode.LANDSCAPE -> findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.lockToLandscape(true)
        }
    }

    override fun setBarcodeFormatsFilter(barcodeFormatsFilter: List<BarcodeFormat>) {
        this.barcodeFormatsFilter = barcodeFormatsFilter
    }

    private fun closeCamera() {
        // Cleared first so a delayed attach still pending sees the camera as closed and returns
        // early.
        cameraOpened.set(false)
        findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.onPause()

        // After this the view no longer reacts to state until updateState subscribes again.
        subscriptions.clear()
    }

    private fun initCameraView() {
        findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.setPreviewMode(CameraPreviewMode.FILL_IN)

        findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                cameraOpened.set(true)

                // The detector is attached CAMERA_OPENED_DELAY_MILLIS after the open callback, 300
                // ms by default, not straight away, and only if the camera is still open then.
                findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.postDelayed(postDelayed@{
                    if (!cameraOpened.get()) return@postDelayed
                    // The application context is cast to Application for the SDK constructor, and
                    // a new SDK object is built on each attach.
                    val context = context.applicationContext as Application
                    barcodeDetectorFrameHandler = BarcodeDetectorFrameHandler.attach(findViewById(R.id.galleroCameraView), GalleroSDK(context))
                    // A filter only takes effect if setBarcodeFormatsFilter was called before this
                    // attach runs.
                    barcodeFormatsFilter?.let { barcodeDetectorFrameHandler.setBarcodeFormatsFilter(it) }
                    barcodeDetectorFrameHandler.addResultHandler(this@BarcodeCameraView)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.setShutterSound(false)
                    }

                    findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.continuousFocus()

                    // Applies the flash value held at attach time; the subscription below keeps
                    // button and torch in step afterwards.
                    findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.useFlash(state.flash.value)

                    listener.onCameraOpened()

                    subscriptions.add(state.flash.subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { flash -> updateFlashState(flash) })

                }, CAMERA_OPENED_DELAY_MILLIS)
            }
        })
    }

    private fun subscribeViews() {
        subscriptions.add(state.cameraPermissionGranted
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { cameraPermissionGranted ->
                    if (cameraPermissionGranted) {
                        findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.onResume()
                    }
                    updateCameraPermissionView(cameraPermissionGranted)
                })

        subscriptions.add(state.cameraClosed
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { closeCamera() })
    }

    private fun updateCameraPermissionView(cameraPermissionGranted: Boolean) {
        if (cameraPermissionGranted) {
            findViewById<LinearLayout>(R.id.cameraPermissionView).visibility = View.GONE
        } else {
            // The panel is shown only when the system says a rationale should be shown; otherwise
            // its visibility is left unchanged. The context must be an Activity or this cast
            // throws.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.CAMERA)) {
                findViewById<LinearLayout>(R.id.cameraPermissionView).visibility = VISIBLE
            }
        }
    }

    internal fun updateFlashState(flash: Boolean) {
        // Flash changes while the camera is closed are ignored, for both the button's checked
        // state and the torch.
        if (cameraOpened.get()) {
            findViewById<CheckableFrameLayout>(R.id.flashBtn)!!.setChecked(flash)

            findViewById<GalleroCameraView>(R.id.galleroCameraView)!!.useFlash(flash)
        }
    }

}
