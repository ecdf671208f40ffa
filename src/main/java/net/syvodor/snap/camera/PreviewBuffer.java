package net.syvodor.snap.camera;

import android.graphics.Rect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every preview frame of the camera to the frame handlers, in the order they were added.
 */
public class PreviewBuffer {

    /**
     * Handles one NV21 preview frame; the finder rectangle is null when the whole frame counts.
     */
    public interface FrameHandler {
        boolean handleFrame(byte[] frame, int width, int height, int frameOrientation, Rect finderRect);
    }

    private final List<FrameHandler> frameHandlers = new CopyOnWriteArrayList<>();

    public void addFrameHandler(FrameHandler frameHandler) {
        frameHandlers.add(frameHandler);
    }

    /**
     * All handlers get the same array. Their return values are ignored, and the finder rectangle
     * is always null here.
     */
    void onFrame(byte[] frame, int width, int height, int frameOrientation) {
        for (FrameHandler frameHandler : frameHandlers) {
            frameHandler.handleFrame(frame, width, height, frameOrientation, null);
        }
    }
}
