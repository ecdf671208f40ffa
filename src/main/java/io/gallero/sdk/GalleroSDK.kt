package io.gallero.sdk

import android.app.Application
import io.gallero.sdk.barcode.GalleroBarcodeDetector
import io.gallero.sdk.barcode.GoogleVisionBarcodeDetector
import io.gallero.sdk.barcode.ZXingBarcodeDetector
import net.syvodor.snap.injection.ApplicationSdkComponent
import net.syvodor.snap.injection.SdkComponent
import net.syvodor.snap.injection.Injection

/**
 * Entry point to the SDK's services for an application.
 */
class GalleroSDK(private val application: Application) {

    /**
     * Built once for each GalleroSDK instance and shared by everything that reads it.
     */
    val sdkComponent: SdkComponent = ApplicationSdkComponent(application)

    /**
     * A new detector of the type chosen with GalleroSDKInitializer.useBarcodeDetector, ZXing
     * where none was chosen.
     */
    fun barcodeDetector(): GalleroBarcodeDetector =
            if (Injection.barcodeDetectorType == GalleroBarcodeDetector.BarcodeDetectorType.GoogleVision) GoogleVisionBarcodeDetector(application)
            else ZXingBarcodeDetector(application)
}
