/*
 * Stand-in for Google Play Services Vision's Frame (not served from Maven Central): only the
 * members the SDK calls, holding an NV21 image for the stand-in BarcodeDetector.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private ByteBuffer data;
    private int width;
    private int height;

    public ByteBuffer getImageData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * @param format the image format; NV21 is the one the SDK hands in
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // The format is ignored here; Vision's builder throws for formats other than NV16,
            // NV21 and YV12.
            frame.data = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
