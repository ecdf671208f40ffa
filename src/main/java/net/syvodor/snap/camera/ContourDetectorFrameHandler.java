/*
 * Registered by attach on the camera view's preview buffer, this handler turns each NV21 preview
 * frame into a small upright grey bitmap and runs the shared ContourDetector on it. It wraps the
 * result and polygon in a DetectedFrame and hands that to every result handler. The detector keeps
 * its last polygon between detect and getPolygonF, so the two calls share one lock. Angle and size
 * thresholds set here go straight to that detector, and disabling the handler skips detection
 * altogether.
 */
package net.syvodor.snap.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syvodor.snap.lib.detector.ContourDetector;
import net.syvodor.snap.lib.detector.DetectionResult;

/**
 * Looks for the document outline in the camera's preview frames, turned upright, and hands each
 * result to the result handlers.
 */
public class ContourDetectorFrameHandler implements PreviewBuffer.FrameHandler {

    /** Longest side, in pixels, of the image that the detector looks at. */
    private static final int DETECTION_SIZE = 300;

    /**
     * Handles the detection result of one frame.
     */
    public interface ResultHandler {
        /**
         * Returns true when the handler acted on the frame; handleFrame reports true if any
         * handler did.
         */
        boolean handleResult(DetectedFrame detectedFrame);
    }

    /**
     * The detection result of one frame and the outline found, normalised to 0..1 of the upright
     * frame.
     */
    public static class DetectedFrame {
        public final DetectionResult detectionResult;
        public final List<PointF> polygon;

        public DetectedFrame(DetectionResult detectionResult, List<PointF> polygon) {
            this.detectionResult = detectionResult;
            this.polygon = polygon;
        }
    }

    /**
     * One detector serves all frames, and each detect overwrites its polygon, hence the lock in
     * handleFrame.
     */
    private final ContourDetector contourDetector = new ContourDetector();
    /**
     * Copy-on-write, so a handler may be added while another thread is iterating over the list
     * without breaking that iteration.
     */
    private final List<ResultHandler> resultHandlers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a change made on another thread is seen by the next frame.
     */
    private volatile boolean enabled = true;

    public static ContourDetectorFrameHandler attach(GalleroCameraView cameraView) {
        ContourDetectorFrameHandler frameHandler = new ContourDetectorFrameHandler();
        cameraView.getPreviewBuffer().addFrameHandler(frameHandler);
        return frameHandler;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAcceptedAngleScore(double acceptedAngleScore) {
        contourDetector.setAcceptedAngleScore(acceptedAngleScore);
    }

    public void setAcceptedSizeScore(double acceptedSizeScore) {
        contourDetector.setAcceptedSizeScore(acceptedSizeScore);
    }

    public void addResultHandler(ResultHandler resultHandler) {
        resultHandlers.add(resultHandler);
    }

    @Override
    public boolean handleFrame(byte[] frame, int width, int height, int frameOrientation, Rect finderRect) {
        if (!enabled) {
            return false;
        }
        DetectionResult result;
        List<PointF> polygon;
        // detect and getPolygonF are paired under one lock; otherwise another caller's detect
        // could replace the polygon between the two calls.
        synchronized (contourDetector) {
            result = contourDetector.detect(uprightLuminance(frame, width, height, frameOrientation));
            polygon = contourDetector.getPolygonF();
        }
        DetectedFrame detectedFrame = new DetectedFrame(result, polygon);
        boolean handled = false;
        for (ResultHandler resultHandler : resultHandlers) {
            // The call comes before the OR, so it is never short-circuited and every handler sees
            // the frame even after one has returned true.
            handled = resultHandler.handleResult(detectedFrame) || handled;
        }
        return handled;
    }

    /**
     * The luminance plane of the NV21 frame, scaled down and turned upright.
     */
    private static Bitmap uprightLuminance(byte[] frame, int width, int height, int frameOrientation) {
        // For a 1920x1080 frame, step is 1920 / 300 = 6, giving a 320x180 sample. With integer
        // division, any frame up to 599 pixels on its longest side gets step 1 (full size), and
        // max(1, …) keeps frames under 300 at step 1 instead of 0.
        int step = Math.max(1, Math.max(width, height) / DETECTION_SIZE);
        int w = width / step;
        int h = height / step;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The first width*height bytes of NV21 are the luminance plane, one byte per
                // pixel; & 0xff turns the signed byte into 0..255. Only every step-th pixel of
                // every step-th row is read.
                int l = frame[y * step * width + x * step] & 0xff;
                pixels[y * w + x] = Color.rgb(l, l, l);
            }
        }
        Bitmap image = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // An orientation of 0 or 360 needs no turn, and the mod lets both skip the extra bitmap.
        if (frameOrientation % 360 == 0) {
            return image;
        }
        Matrix matrix = new Matrix();
        // A turn of 90 or 270 swaps the width and height of the result, and the detector and its
        // normalised polygon are measured against that upright image.
        matrix.postRotate(frameOrientation);
        return Bitmap.createBitmap(image, 0, 0, w, h, matrix, false);
    }
}
