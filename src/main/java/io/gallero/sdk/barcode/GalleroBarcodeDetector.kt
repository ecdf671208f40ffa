/*
 * Declares the contract shared by the ZXing and Google Vision detectors: switch scanning on or
 * off, limit which formats are accepted, and decode one frame.
 */
package io.gallero.sdk.barcode

import android.graphics.Rect
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

/**
 * Decodes barcodes in NV21 camera frames.
 */
interface GalleroBarcodeDetector {

    enum class BarcodeDetectorType {
        ZXing, GoogleVision
    }

    fun enableBarcodeScan(barcodeScanEnabled: Boolean)

    fun setBarcodeFormatsFilter(barcodeFormats: List<BarcodeFormat>)

    /**
     * The return type allows null. The second overload adds a finder rectangle.
     */
    fun decodeWithState(data: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult?

    fun decodeWithState(data: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect): BarcodeScanningResult?
}
