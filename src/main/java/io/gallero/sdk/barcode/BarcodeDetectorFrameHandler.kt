package io.gallero.sdk.barcode

import android.content.Context
import android.graphics.Rect

import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

import java.util.LinkedHashSet
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

import net.syvodor.snap.b.c as SapSingleton
import net.syvodor.snap.camera.PreviewBuffer
import net.syvodor.snap.camera.GalleroCameraView
import net.syvodor.snap.util.log.Logger
import net.syvodor.snap.util.log.LoggerProvider

import io.gallero.sap.SapManager

class BarcodeDetectorFrameHandler internal constructor(context: Context, galleroSDK: GalleroSDK) : PreviewBuffer.FrameHandler {

    /**
     * Insertion-ordered and duplicate-free, so handlers are notified in the order they were added
     * and at most once each.
     */
    private val handlers = LinkedHashSet<ResultHandler>()

    private val barcodeDetector: GalleroBarcodeDetector = galleroSDK.barcodeDetector()
    private val sapManager: SapManager = SapSingleton.a()
    private val logger: Logger = LoggerProvider.getLogger()
    private var enabled = true

    /**
     * Whether live barcode detection is enabled or not.
     */
    var isEnabled: Boolean
        get() = enabled
        set(enabled) {
            this.enabled = enabled
        }
    private val intervalEnabled = AtomicBoolean(true)
    private var detectionIntervalInMs = DEFAULT_BARCODE_DETECTION_INTERVAL_IN_MS.toLong()

    /**
     * Handler interface for handling new barcode detection results.
     */
    interface ResultHandler {
        /**
         * Will be called when a new barcode detection result is available.
         */
        fun handleResult(detectedBarcode: BarcodeScanningResult?): Boolean
    }

    fun addResultHandler(handler: ResultHandler) {
        synchronized(handlers, {
            handlers.add(handler)
        })
    }

    fun removeResultHandler(handler: ResultHandler) {
        synchronized(handlers, {
            handlers.remove(handler)
        })
    }

    /**
     * Function is used to set the time interval in milliseconds in which barcode detection will
     * be performed once.
     * Default: 10000 ms (10 seconds)
     *
     * @param detectionIntervalInMs
     */
    fun setDetectionInterval(detectionIntervalInMs: Long) {
        // Applies to the next scheduled pause; a pause already running keeps its old delay.
        // Re-enabling ends the current pause immediately.
        this.detectionIntervalInMs = detectionIntervalInMs
        this.intervalEnabled.set(true)
    }

    /**
     * Sets the barcode formats that are allowed to be detected.
     *
     * @param barcodeFormats allowed formats filter.
     */
    fun setBarcodeFormatsFilter(barcodeFormats: List<BarcodeFormat>) {
        barcodeDetector.setBarcodeFormatsFilter(barcodeFormats)
    }

    /**
     * Frame handling and notification are serialized per handler instance; interval state is
     * atomic because the timer thread resets it.
     */
    @Synchronized
    override fun handleFrame(frame: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect?): Boolean {
        logger.logMethod()
        var detected = false
        // Both the on/off switch and the cooldown must allow detection; while either blocks,
        // handlers are not called and false is returned.
        if (enabled && intervalEnabled.get()) {
            // Throws rather than skipping, so an expired license surfaces as an exception on the
            // camera frame path.
            if (!sapManager.isLicenseActive) {
                throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
            }
            val detectedBarcode: BarcodeScanningResult?
            if (finderRect == null) {
                detectedBarcode = barcodeDetector.decodeWithState(frame, width, height, frameOrientation)
            } else {
                detectedBarcode = barcodeDetector.decodeWithState(frame, width, height, frameOrientation, finderRect)
            }

            // After a hit, detection pauses for detectionIntervalInMs. For example, with the
            // default 10000, no frames are decoded for about 10 seconds after a barcode is found.
            // Each hit starts a new Timer thread, which ends once the pause is over.
            if (detectedBarcode != null) {
                intervalEnabled.set(false)
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        intervalEnabled.set(true)
                        timer.cancel()
                    }
                }, detectionIntervalInMs)
            }

            // Handlers are also called with null when nothing was found.
            detected = notifyHandlers(detectedBarcode)
        }
        return detected
    }

    private fun notifyHandlers(detectedBarcode: BarcodeScanningResult?): Boolean {
        synchronized(handlers, {
            var detected = false
            for (handler: ResultHandler in handlers) {
                // Every handler is called; the result is true if any handler returned true. The
                // call is placed before "|| detected" so that a true result does not skip the
                // remaining handlers.
                detected = handler.handleResult(detectedBarcode) || detected
            }
            return detected
        })
    }

    companion object {

        private const val DEFAULT_BARCODE_DETECTION_INTERVAL_IN_MS = 10000

        /**
         * Attach a BarcodeDetectorFrameHandler to the camera / to a the camera view.
         */
        @JvmStatic fun attach(cameraView: GalleroCameraView, galleroSDK: GalleroSDK): BarcodeDetectorFrameHandler {
            val context = cameraView.context
            val barcodeDetectorFrameHandler = BarcodeDetectorFrameHandler(context, galleroSDK)
            cameraView.previewBuffer.addFrameHandler(barcodeDetectorFrameHandler)
            return barcodeDetectorFrameHandler
        }
    }
}
