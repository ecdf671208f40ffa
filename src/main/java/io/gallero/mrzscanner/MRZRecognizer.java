package io.gallero.mrzscanner;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import io.gallero.mrzscanner.model.MRZRecognitionResult;

/**
 * Java front end for MRZ recognition over the same native libraries as the certificate recognizer.
 * Each public method forwards to native code and logs the elapsed time.
 */
public class MRZRecognizer {

    static {
        // The loading order matches the certificate recognizer, so the library containing the JNI
        // code loads after the libraries it needs.
        System.loadLibrary("lept");
        System.loadLibrary("tess");
        System.loadLibrary("scanbotsdk");
    }

    /**
     * Setup happens through a static native call, so creating a second recognizer runs the native
     * setup again instead of getting separate native state.
     */
    public MRZRecognizer(String basePath) {
        ctor(basePath);
    }

    // native:
    private static native void ctor(String dataPath);
    private static native MRZRecognitionResult recognize(byte[] nv21cameraImage, int width, int height, int rotation);
    private static native MRZRecognitionResult recognizeBGR(byte[] bgrImage, int width, int height, int rotation);
    private static native MRZRecognitionResult recognizeJPEG(byte[] jpegImage, int width, int height, int rotation);
    private static native MRZRecognitionResult recognizeBitmap(Bitmap bitmap, int rotation);

    /**
     * The area is passed as plain ints because the native side receives no Rect; the public
     * overload unpacks it.
     */
    private static native MRZRecognitionResult recognizeInAreaNV21(byte[] image, int width, int height, int rotation, int areaX, int areaY, int areaWidth, int areaHeight);

    /**
     * Recognize MRZ data from the given NV21 image.
     *
     * @param nv21cameraImage NV21 image to recognize MRZ data from
     * @param rotation Rotation to apply to the image.
     * @return Recognition result.
     */
    public MRZRecognitionResult recognizeMRZ(byte[] nv21cameraImage, int width, int height, int rotation) {
        final long startTime = System.currentTimeMillis();
        try {
            // The timing log is written in finally, so it is also logged when recognition throws.
            return recognize(nv21cameraImage, width, height, rotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + duration);
        }
    }

    /**
     * Recognize MRZ data from the given BGR image.
     * @param bgrImage BGR image to recognize MRZ data from
     * @param rotation Rotation to apply to the image.
     * @return Recognition result.
     */
    public MRZRecognitionResult recognizeMRZBGR(byte[] bgrImage, int width, int height, int rotation) {
        final long startTime = System.currentTimeMillis();
        try {
            return recognizeBGR(bgrImage, width, height, rotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + duration);
        }
    }

    /**
     * Recognize MRZ data from the given JPEG image.
     *
     * @param jpegImage JPEG image to recognize MRZ data from
     * @param rotation Rotation to apply to the image.
     * @return Recognition result.
     */
    public MRZRecognitionResult recognizeMRZJPEG(byte[] jpegImage, int width, int height, int rotation) {
        final long startTime = System.currentTimeMillis();
        try {
            return recognizeJPEG(jpegImage, width, height, rotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + duration);
        }
    }

    /**
     * Recognize MRZ data from the given bitmap.
     *
     * @param bitmap Bitmap to recognize MRZ data from
     * @param rotation Rotation to apply to the image.
     * @return Recognition result.
     */
    public MRZRecognitionResult recognizeMRZBitmap(Bitmap bitmap, int rotation) {
        final long startTime = System.currentTimeMillis();
        try {
            return recognizeBitmap(bitmap, rotation);
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + duration);
        }
    }

    /**
     * Recognize MRZ data from the given NV21 image, inside the given area.
     *
     * @param nv21cameraImage nv21 image to recognize MRZ data from
     * @param width Image width
     * @param height Image height
     * @param rotation Rotation to apply to the image.
     * @param area Rectangle area inside the image the MRZ data is looked for.
     * @return Recognition result.
     */
    public MRZRecognitionResult recognizeInAreaNV21(byte[] nv21cameraImage, int width, int height, int rotation, Rect area) {
        final long startTime = System.currentTimeMillis();
        try {
            // Passes the area as left, top, width and height, not right and bottom. For example,
            // Rect(10, 20, 110, 70) is sent as 10, 20, 100, 50. A null area throws here before the
            // native call, but the time is still logged.
            return recognizeInAreaNV21(nv21cameraImage, width, height, rotation, area.left, area.top, area.width(), area.height());
        } finally {
            final long stopTime = System.currentTimeMillis();
            final float duration = (stopTime - startTime) / 1000.f;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + duration);
        }
    }
}
