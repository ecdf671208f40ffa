/*
 * Wraps native recognition that returns a DisabilityCertificateRecognizerResultInfo for four kinds
 * of input: NV21 bytes, BGR bytes, JPEG bytes and an Android Bitmap. Loading the class runs the
 * static block, which loads three native libraries. Constructing an instance passes a base path to
 * native setup. Each public method forwards its arguments to the matching static native call and
 * logs how long the call took. The Java object keeps no fields, so any state the constructor sets
 * up lives on the native side.
 */
package io.gallero.dcscanner;

import android.graphics.Bitmap;
import android.util.Log;

import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo;

public class DisabilityCertificateRecognizer {

    static {
        System.loadLibrary("lept");
        System.loadLibrary("tess");
        System.loadLibrary("scanbotsdk");
    }

    /**
     * The base path reaches native code only through this call; the recognition calls take no
     * path.
     */
    public DisabilityCertificateRecognizer(String basePath) {
        ctor(basePath);
    }

    private static native void ctor(String basePath);
    private static native DisabilityCertificateRecognizerResultInfo recognize(byte[] nv21Image, int width, int height, int previewRotation);
    private static native DisabilityCertificateRecognizerResultInfo recognizeBGR(byte[] bgrImage, int width, int height, int previewRotation);
    private static native DisabilityCertificateRecognizerResultInfo recognizeJPEG(byte[] jpegImage, int width, int height, int previewRotation);
    private static native DisabilityCertificateRecognizerResultInfo recognizeBitmap(Bitmap bitmap, int previewRotation);

    public DisabilityCertificateRecognizerResultInfo recognizeDC(byte[] nv21Image, int width, int height, int previewRotation) {
        final long startTime = System.currentTimeMillis();
        // The try/finally logs the time even when the native call throws. The millisecond
        // difference is divided by 1000 to give seconds, e.g. 1250 ms is logged as 1.25.
        try {
            return recognize(nv21Image, width, height, previewRotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("DCRecognizer", "Total recognition time (sec): " + duration);
        }
    }

    public DisabilityCertificateRecognizerResultInfo recognizeDCBGR(byte[] bgrImage, int width, int height, int previewRotation) {
        final long startTime = System.currentTimeMillis();
        try {
            return recognizeBGR(bgrImage, width, height, previewRotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("DCRecognizer", "Total recognition time (sec): " + duration);
        }
    }

    public DisabilityCertificateRecognizerResultInfo recognizeDCJPEG(byte[] jpegImage, int width, int height, int previewRotation) {
        final long startTime = System.currentTimeMillis();
        try {
            return recognizeJPEG(jpegImage, width, height, previewRotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("DCRecognizer", "Total recognition time (sec): " + duration);
       }
    }

    /**
     * Takes no width or height, since the Bitmap carries its own size; the timing and logging
     * match the byte-array variants.
     */
    public DisabilityCertificateRecognizerResultInfo recognizeDCBitmap(Bitmap bitmap, int previewRotation) {
        final long startTime = System.currentTimeMillis();
        try {
            return recognizeBitmap(bitmap, previewRotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("DCRecognizer", "Total recognition time (sec): " + duration);
        }
    }
}
