package net.syvodor.snap.camera;

import android.graphics.PointF;

import java.util.List;

import net.syvodor.snap.lib.detector.DetectionResult;

/**
 * Takes a picture once the detected document outline has been good and steady for some frames:
 * the higher the sensitivity (0..1), the fewer frames it waits.
 */
public class AutoSnappingController implements ContourDetectorFrameHandler.ResultHandler {

    /** Frames waited at sensitivity 0. */
    private static final int MAX_STEADY_FRAMES = 10;
    /** How far (share of the frame) a corner may move between frames and still count as steady. */
    private static final float STEADY_DISTANCE = 0.02f;

    private final GalleroCameraView cameraView;
    private volatile boolean enabled = true;
    private boolean ignoreBadAspectRatio;
    private float sensitivity = 0.66f;
    private List<PointF> lastPolygon;
    private int steadyFrames;

    private AutoSnappingController(GalleroCameraView cameraView) {
        this.cameraView = cameraView;
    }

    public static AutoSnappingController attach(GalleroCameraView cameraView, ContourDetectorFrameHandler contourDetectorFrameHandler) {
        AutoSnappingController controller = new AutoSnappingController(cameraView);
        contourDetectorFrameHandler.addResultHandler(controller);
        return controller;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Resets the run, so frames seen before disabling cannot count towards a snap after
        // enabling again.
        steadyFrames = 0;
    }

    /**
     * Whether an outline of a bad aspect ratio may be snapped.
     */
    public void setIgnoreBadAspectRatio(boolean ignoreBadAspectRatio) {
        this.ignoreBadAspectRatio = ignoreBadAspectRatio;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    public boolean handleResult(ContourDetectorFrameHandler.DetectedFrame detectedFrame) {
        // Returning false tells the frame handler that nothing was done with this frame.
        if (!enabled) {
            return false;
        }
        DetectionResult result = detectedFrame.detectionResult;
        boolean good = result == DetectionResult.OK
                || (ignoreBadAspectRatio && result == DetectionResult.OK_BUT_BAD_ASPECT_RATIO);
        // A bad result resets the count. A good one counts on only if every corner stayed within
        // STEADY_DISTANCE of the last frame; otherwise it starts at 1.
        steadyFrames = !good ? 0 : steady(lastPolygon, detectedFrame.polygon) ? steadyFrames + 1 : 1;
        // Stored even for bad results, so steadiness is always measured against the immediately
        // previous frame.
        lastPolygon = detectedFrame.polygon;
        // Example: sensitivity 0.66 gives round(3.4) = 3 frames, 0 gives 10, and 1 gives 0, raised
        // to 1. Values above 1 also end at 1.
        int required = Math.max(1, Math.round((1 - sensitivity) * MAX_STEADY_FRAMES));
        if (steadyFrames < required) {
            return false;
        }
        // Reset before shooting, so the next picture needs a fresh run of steady frames.
        steadyFrames = 0;
        cameraView.takePicture(false);
        return true;
    }

    private static boolean steady(List<PointF> previous, List<PointF> current) {
        // A first frame, or one with a changed corner count, never counts as steady.
        if (previous == null || previous.size() != current.size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            if (Math.abs(previous.get(i).x - current.get(i).x) > STEADY_DISTANCE
                    || Math.abs(previous.get(i).y - current.get(i).y) > STEADY_DISTANCE) {
                return false;
            }
        }
        return true;
    }
}
