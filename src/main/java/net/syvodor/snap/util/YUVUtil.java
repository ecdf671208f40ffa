package net.syvodor.snap.util;

public final class YUVUtil {

    private YUVUtil() {
    }

    /**
     * Turns an NV21 frame clockwise by 0, 90, 180 or 270 degrees; at 90 and 270 the result is
     * {@code height} wide and {@code width} high.
     */
    public static byte[] rotateYUV21Image(int frameOrientation, byte[] data, int width, int height) {
        // Brings any angle into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        int degrees = ((frameOrientation % 360) + 360) % 360;
        if (degrees == 0) {
            // At 0 the input array itself comes back, not a copy.
            return data;
        }
        byte[] out = new byte[data.length];
        boolean swap = degrees % 180 != 0;
        int outWidth = swap ? height : width;
        // The luminance plane, one byte a pixel.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[target(degrees, x, y, width, height)] = data[y * width + x];
            }
        }
        // The interleaved V/U plane, one pair for each 2x2 block.
        int frameSize = width * height;
        // Halved by integer division, so with odd sizes the last chroma column or row is not
        // copied.
        int cw = width / 2, ch = height / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int t = target(degrees, x, y, cw, ch);
                // Splits the index by the width of the turned chroma image, which is ch wide when
                // the sides swap.
                int tx = t % (swap ? ch : cw), ty = t / (swap ? ch : cw);
                // Each chroma row of the output is outWidth bytes: outWidth / 2 pairs of two.
                int to = frameSize + ty * outWidth + tx * 2;
                int from = frameSize + y * width + x * 2;
                // V then U, the NV21 order, moved together as one pair.
                out[to] = data[from];
                out[to + 1] = data[from + 1];
            }
        }
        return out;
    }

    /**
     * The index of point (x, y) of a w x h image in the turned image.
     */
    private static int target(int degrees, int x, int y, int w, int h) {
        switch (degrees) {
            case 90:
                // Column h - 1 - y, row x, width h; e.g. w = 4, h = 2: (0, 0) goes to 0 * 2 + 1 =
                // 1, the top right.
                return x * h + (h - 1 - y);
            case 180:
                return (h - 1 - y) * w + (w - 1 - x);
            default:
                // Reached only at 270: row w - 1 - x, column y.
                return (w - 1 - x) * h + y;
        }
    }
}
