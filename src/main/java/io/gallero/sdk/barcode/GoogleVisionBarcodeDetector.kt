/*
 * Wraps the Mobile Vision BarcodeDetector as a GalleroBarcodeDetector that decodes NV21 camera
 * frames into BarcodeScanningResult values. Each decode passes three gates in order: the enable
 * switch, the license check and the detector's operational state. It then wraps the bytes in a
 * Frame, runs detection and converts the chosen barcode's text, corners and format.
 * setBarcodeFormatsFilter rebuilds the detector under the same object lock as both decode methods,
 * so a swap never lands in the middle of a decode. Two when-tables translate formats between the
 * SDK enum and Mobile Vision's integer constants.
 */
package io.gallero.sdk.barcode

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect

import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import io.gallero.sap.SapManager
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.barcode.entity.ResultPoint

import java.nio.MappedByteBuffer
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

import net.syvodor.snap.b.c as SapSingleton

class GoogleVisionBarcodeDetector @Inject constructor(context: Context) : GalleroBarcodeDetector {
    /**
     * Read by both decode methods; enableBarcodeScan may flip it from any thread without taking
     * the object lock.
     */
    private val enabled = AtomicBoolean(true)
    private val context: Context = context
    /**
     * Built with no format filter; each setBarcodeFormatsFilter call replaces it.
     */
    private var detector: BarcodeDetector? = BarcodeDetector.Builder(context).build()
    private val sapManager: SapManager = SapSingleton.a()

    override fun enableBarcodeScan(barcodeScanEnabled: Boolean) {
        enabled.set(barcodeScanEnabled)
    }

    @Synchronized override fun setBarcodeFormatsFilter(barcodeFormats: List<BarcodeFormat>) {
        // The old detector is released before its replacement is built, and the lock keeps decodes
        // off it during the swap.
        detector!!.release()
        var codes = 0
        // Formats combine as bit flags; any format that getGVFormat maps to 0 adds nothing, and an
        // empty list passes 0 to the builder.
        for (barcodeFormat in barcodeFormats) {
            val gvFormat = getGVFormat(barcodeFormat)
            codes = codes or gvFormat
        }
        detector = BarcodeDetector.Builder(context).setBarcodeFormats(codes).build()
    }

    @Synchronized override fun decodeWithState(data: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        // compareAndSet(false, false) succeeds only when the flag is false and leaves it
        // unchanged, so it acts as a plain read.
        if (enabled.compareAndSet(false, false)) {
            // barcode scanning disabled
            return null
        }
        // Because the disabled check runs first, the license is checked only when a decode would
        // actually run.
        if (!sapManager.isLicenseActive) {
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }
        // A detector that is not yet operational returns null, the same result callers get when no
        // barcode is found.
        if (detector == null || !detector!!.isOperational) return null

        // The bytes are described as NV21 with the given width and height; frameOrientation is not
        // passed to the Frame.
        val buffer = MappedByteBuffer.wrap(data)
        val frame = Frame.Builder().setImageData(buffer, width, height, ImageFormat.NV21).build()
        val barcodes = detector!!.detect(frame)

        // Only the first entry of the detection result is reported; further barcodes in the frame
        // are not returned.
        return if (barcodes.size() > 0) {
            val gvBarcode = barcodes.valueAt(0)
            BarcodeScanningResult(gvBarcode.rawValue,
                    gvBarcode.rawValue.toByteArray(),
                    getCornerPoints(gvBarcode.cornerPoints),
                    getAppFormat(gvBarcode.format))
        } else {
            null
        }
    }

    @Synchronized override fun decodeWithState(data: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect): BarcodeScanningResult? {
        if (enabled.compareAndSet(false, false)) {
            // barcode scanning disabled
            return null
        }
        if (!sapManager.isLicenseActive) {
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }
        if (detector == null || !detector!!.isOperational) return null

        // Maps finderRect into the frame's axes: at 0 or 180 it is used unchanged, otherwise x and
        // y swap and w is the frame height. Example: orientation 90, frame 640x480, finderRect
        // (100, 50, 300, 150) gives w 480 and barcodeRect (50, 180, 150, 380).
        val w = if (frameOrientation == 0 || frameOrientation == 180) width else height
        val barcodeRect = Rect(
                if (frameOrientation == 0 || frameOrientation == 180) finderRect.left else finderRect.top,
                if (frameOrientation == 0 || frameOrientation == 180) finderRect.top else w - finderRect.right,
                if (frameOrientation == 0 || frameOrientation == 180) finderRect.left + finderRect.width() else finderRect.top + finderRect.height(),
                if (frameOrientation == 0 || frameOrientation == 180) finderRect.top + finderRect.height() else w - finderRect.right + finderRect.width())

        val buffer = MappedByteBuffer.wrap(data)
        val frame = Frame.Builder().setImageData(buffer, width, height, ImageFormat.NV21).build()
        val barcodes = detector!!.detect(frame)

        // The first barcode whose bounding box lies wholly inside barcodeRect wins; one only
        // partly inside is skipped.
        for (i in 0 until barcodes.size()) {
            val gvBarcode = barcodes.valueAt(i)
            if (barcodeRect.contains(gvBarcode.boundingBox)) {
                return BarcodeScanningResult(gvBarcode.rawValue,
                        gvBarcode.rawValue.toByteArray(),
                        getCornerPoints(gvBarcode.cornerPoints),
                        getAppFormat(gvBarcode.format))

            }
        }
        // Reached when no detected barcode fits inside the finder area.
        return null
    }

    /**
     * Copies each corner into a ResultPoint, keeping Mobile Vision's order.
     */
    private fun getCornerPoints(gvCornerPoints: Array<Point>): Array<ResultPoint> {
        val points = ArrayList<ResultPoint>()

        for (point in gvCornerPoints) {
            points.add(ResultPoint(point.x, point.y))
        }

        return points.toTypedArray()
    }

    /**
     * Any Mobile Vision format not listed here maps to UNKNOWN.
     */
    private fun getAppFormat(googleVisionFormat: Int): BarcodeFormat {
        return when (googleVisionFormat) {
            Barcode.CODE_128 -> BarcodeFormat.CODE_128
            Barcode.CODE_39 -> BarcodeFormat.CODE_39
            Barcode.CODE_93 -> BarcodeFormat.CODE_93
            Barcode.CODABAR -> BarcodeFormat.CODABAR
            Barcode.DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
            Barcode.EAN_13 -> BarcodeFormat.EAN_13
            Barcode.EAN_8 -> BarcodeFormat.EAN_8
            Barcode.ITF -> BarcodeFormat.ITF
            Barcode.QR_CODE -> BarcodeFormat.QR_CODE
            Barcode.UPC_A -> BarcodeFormat.UPC_A
            Barcode.UPC_E -> BarcodeFormat.UPC_E
            Barcode.PDF417 -> BarcodeFormat.PDF_417
            Barcode.AZTEC -> BarcodeFormat.AZTEC
            else -> BarcodeFormat.UNKNOWN
        }
    }

    /**
     * Inverse of getAppFormat; UNKNOWN or any unlisted format gives 0, which contributes no flag
     * in setBarcodeFormatsFilter.
     */
    private fun getGVFormat(barcodeFormat: BarcodeFormat): Int {
        return when (barcodeFormat) {
            BarcodeFormat.CODE_128 -> Barcode.CODE_128
            BarcodeFormat.CODE_39 -> Barcode.CODE_39
            BarcodeFormat.CODE_93 -> Barcode.CODE_93
            BarcodeFormat.CODABAR -> Barcode.CODABAR
            BarcodeFormat.DATA_MATRIX -> Barcode.DATA_MATRIX
            BarcodeFormat.EAN_13 -> Barcode.EAN_13
            BarcodeFormat.EAN_8 -> Barcode.EAN_8
            BarcodeFormat.ITF -> Barcode.ITF
            BarcodeFormat.QR_CODE -> Barcode.QR_CODE
            BarcodeFormat.UPC_A -> Barcode.UPC_A
            BarcodeFormat.UPC_E -> Barcode.UPC_E
            BarcodeFormat.PDF_417 -> Barcode.PDF417
            BarcodeFormat.AZTEC -> Barcode.AZTEC
            else -> 0
        }
    }
}
