package net.syvodor.snap.lib.detector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the outline of a document, a bright region on a darker background, and crops and filters
 * document images.
 * <p>
 * Detection samples the image's luminance at most {@link #SAMPLE_SIZE} points a side, splits it
 * into dark and bright with Otsu's threshold and takes the largest connected bright region. Its
 * corners (top-left, top-right, bottom-right, bottom-left) are the polygon, normalised to 0..1.
 * The size score is 100 times the square root of the share of the image the polygon covers; the
 * angle score falls from 100 by the largest deviation of a corner angle from 90 degrees, to 0 at
 * 90 degrees off.
 */
public class ContourDetector {

    private static final int SAMPLE_SIZE = 300;
    private static final int DARK_LUMINANCE = 30;
    private static final int MIN_CONTRAST = 30;
    private static final double MAX_ASPECT_RATIO = 2.5;

    private double acceptedAngleScore = 75;
    private double acceptedSizeScore = 80;

    /**
     * Empty until a detect call finds a region. It is replaced, never modified, on each call.
     */
    private List<PointF> polygonF = Collections.emptyList();

    /**
     * @return the document outline found by the last {@link #detect(Bitmap)}, empty when there was
     * none
     */
    public List<PointF> getPolygonF() {
        return polygonF;
    }

    /**
     * @param acceptedAngleScore the lowest angle score (0..100) a detected outline may have
     */
    public void setAcceptedAngleScore(double acceptedAngleScore) {
        this.acceptedAngleScore = acceptedAngleScore;
    }

    /**
     * @param acceptedSizeScore the lowest size score (0..100) a detected outline may have
     */
    public void setAcceptedSizeScore(double acceptedSizeScore) {
        this.acceptedSizeScore = acceptedSizeScore;
    }

    public DetectionResult detect(Bitmap image) {
        // Cleared first, so an early error return leaves an empty polygon and never the previous
        // image's outline.
        polygonF = Collections.emptyList();
        // Ceiling division keeps both sides at most SAMPLE_SIZE. A 1000x600 image gives step 4 and
        // 250x150 samples; sides up to 300 give step 1.
        int step = Math.max(1, (Math.max(image.getWidth(), image.getHeight()) + SAMPLE_SIZE - 1) / SAMPLE_SIZE);
        // Rounded up so a last partial block still gets a sample, and (w - 1) * step stays inside
        // the width.
        int w = (image.getWidth() + step - 1) / step;
        int h = (image.getHeight() + step - 1) / step;
        int[] luminance = new int[w * h];
        int[] row = new int[image.getWidth()];
        int[] histogram = new int[256];
        long sum = 0;
        int min = 255, max = 0;
        for (int y = 0; y < h; y++) {
            // Reads one whole row for each sampled line, then takes every step-th pixel from it.
            image.getPixels(row, 0, image.getWidth(), 0, y * step, image.getWidth(), 1);
            for (int x = 0; x < w; x++) {
                int l = luminance(row[x * step]);
                luminance[y * w + x] = l;
                histogram[l]++;
                sum += l;
                min = Math.min(min, l);
                max = Math.max(max, l);
            }
        }
        // Darkness is checked before contrast. A mean below 30 of 255 is too dark, and a spread
        // under 30 levels between the darkest and brightest samples has no edge to find.
        if (sum / luminance.length < DARK_LUMINANCE) {
            return DetectionResult.ERROR_TOO_DARK;
        } else if (max - min < MIN_CONTRAST) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }
        int threshold = otsuThreshold(histogram);
        int[] region = largestBrightRegion(luminance, w, h, threshold);
        // A region under 1% of the samples counts as nothing: 250x150 = 37,500 samples need at
        // least 375.
        if (region.length < luminance.length / 100) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }
        // Kept even when judge rejects it, so getPolygonF also returns the outline for every
        // OK_BUT result.
        polygonF = corners(region, w, h);
        // Judged in pixels of the full image, because the 0..1 coordinates scale x and y
        // differently and would distort angles and ratios.
        return judge(polygonF, image.getWidth(), image.getHeight());
    }

    public Bitmap processImageF(Bitmap source, List<PointF> polygon, int filterCode) {
        // An empty polygon filters a mutable copy of the whole image, so the source is never
        // changed here.
        return filter(polygon.isEmpty() ? source.copy(Bitmap.Config.ARGB_8888, true) : crop(source, polygon), filterCode);
    }

    public Bitmap processImageAndRelease(Bitmap source, List<PointF> polygon, int filterCode) {
        Bitmap result = processImageF(source, polygon, filterCode);
        // The result is always a separate bitmap. The source is recycled, so the caller must not
        // use it afterwards.
        source.recycle();
        return result;
    }

    private static int luminance(int color) {
        // Integer weights summing to 1000: white gives 255, so values stay 0..255 and can index
        // the histogram.
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /**
     * The threshold that best separates the histogram into two classes (Otsu); a value is bright
     * when it is above it.
     */
    private static int otsuThreshold(int[] histogram) {
        long total = 0;
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            total += histogram[i];
            sum += (double) i * histogram[i];
        }
        double sumDark = 0;
        long dark = 0;
        double best = -1;
        int threshold = 0;
        // Threshold t puts t itself in the dark class, which matches "bright when above".
        for (int t = 0; t < 256; t++) {
            dark += histogram[t];
            sumDark += (double) t * histogram[t];
            long bright = total - dark;
            // Thresholds that leave a class empty are skipped, so a histogram with a single value
            // returns 0.
            if (dark == 0 || bright == 0) {
                continue;
            }
            double diff = sumDark / dark - (sum - sumDark) / bright;
            // Between-class variance up to a constant factor: dark * bright * (difference of
            // means)^2. Doubles keep the product from overflowing a long. The strict > below keeps
            // the lowest of equal maxima.
            double between = (double) dark * bright * diff * diff;
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /**
     * @return the sample indexes of the largest 4-connected region above the threshold
     */
    private static int[] largestBrightRegion(int[] luminance, int w, int h, int threshold) {
        int[] label = new int[luminance.length];
        // Breadth-first fill with an array queue. A sample is labelled when queued, so it enters
        // the queue at most once and the queue cannot overflow.
        int[] queue = new int[luminance.length];
        int bestLabel = 0;
        int bestSize = 0;
        int next = 0;
        for (int start = 0; start < luminance.length; start++) {
            if (label[start] != 0 || luminance[start] <= threshold) {
                continue;
            }
            next++;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int i = queue[head++];
                int x = i % w;
                int y = i / w;
                // -1 marks a neighbour outside the grid. The x checks stop the end of one row from
                // joining the start of the next.
                int[] neighbours = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : neighbours) {
                    if (n >= 0 && label[n] == 0 && luminance[n] > threshold) {
                        label[n] = next;
                        queue[tail++] = n;
                    }
                }
            }
            // Strict >, so among equally large regions the first one found in row order wins.
            if (tail > bestSize) {
                bestSize = tail;
                bestLabel = next;
            }
        }
        int[] region = new int[bestSize];
        int k = 0;
        // With no bright sample, bestLabel stays 0, the label of every unlabelled sample, so the
        // loop is skipped and the region is empty.
        for (int i = 0; i < label.length && bestSize > 0; i++) {
            if (label[i] == bestLabel) {
                region[k++] = i;
            }
        }
        return region;
    }

    /**
     * The region's extreme points towards the four corners, normalised to 0..1.
     */
    private static List<PointF> corners(int[] region, int w, int h) {
        // Extremes along the diagonals: top-left minimises x+y and bottom-right maximises it,
        // top-right maximises x-y and bottom-left minimises it. On ties the first in row order
        // stays.
        int tl = region[0], tr = region[0], br = region[0], bl = region[0];
        for (int i : region) {
            int x = i % w, y = i / w;
            if (x + y < tl % w + tl / w) tl = i;
            if (x + y > br % w + br / w) br = i;
            if (x - y > tr % w - tr / w) tr = i;
            if (x - y < bl % w - bl / w) bl = i;
        }
        List<PointF> polygon = new ArrayList<PointF>(4);
        for (int i : new int[] {tl, tr, br, bl}) {
            // Divided by w - 1 so the last sample column maps to 1.0. max(1, ...) avoids dividing
            // by zero on a grid one sample wide.
            polygon.add(new PointF((i % w) / (float) Math.max(1, w - 1), (i / w) / (float) Math.max(1, h - 1)));
        }
        return polygon;
    }

    private DetectionResult judge(List<PointF> polygon, int width, int height) {
        PointF[] p = new PointF[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new PointF(polygon.get(i).x * width, polygon.get(i).y * height);
        }
        double area = 0;
        double maxDeviation = 0;
        double[] sides = new double[4];
        for (int i = 0; i < 4; i++) {
            // c is the previous corner, so the angle at a lies between its two sides.
            PointF a = p[i], b = p[(i + 1) % 4], c = p[(i + 3) % 4];
            // Shoelace sum: its absolute value halved is the area, whatever the winding.
            area += a.x * b.y - b.x * a.y;
            sides[i] = Math.hypot(b.x - a.x, b.y - a.y);
            double angle = Math.toDegrees(Math.abs(Math.atan2(b.y - a.y, b.x - a.x) - Math.atan2(c.y - a.y, c.x - a.x)));
            // Folds the difference of two atan2 values, up to 360 degrees, into 0..180.
            angle = angle > 180 ? 360 - angle : angle;
            maxDeviation = Math.max(maxDeviation, Math.abs(angle - 90));
        }
        // Example: a polygon covering 64% of the image scores 100 * sqrt(0.64) = 80, exactly the
        // default accepted size score.
        double sizeScore = 100 * Math.sqrt(Math.abs(area) / 2 / ((double) width * height));
        // Example: a corner at 72 degrees deviates by 18 and scores 100 * (1 - 0.2) = 80. The
        // default of 75 allows up to 22.5 degrees.
        double angleScore = 100 * (1 - maxDeviation / 90);
        // sides[0] and sides[2] are top and bottom; sides[1] and sides[3] are right and left.
        double horizontal = (sides[0] + sides[2]) / 2;
        // Example: average sides of 250 and 100 pass at exactly 2.5, while 260 and 100 give a bad
        // aspect ratio.
        double vertical = (sides[1] + sides[3]) / 2;
        // The order decides the result: size is checked first, so an outline that is both small
        // and skewed reports OK_BUT_TOO_SMALL.
        if (sizeScore < acceptedSizeScore) {
            return DetectionResult.OK_BUT_TOO_SMALL;
        } else if (angleScore < acceptedAngleScore) {
            return DetectionResult.OK_BUT_BAD_ANGLES;
        } else if (Math.max(horizontal, vertical) > MAX_ASPECT_RATIO * Math.min(horizontal, vertical)) {
            return DetectionResult.OK_BUT_BAD_ASPECT_RATIO;
        }
        return DetectionResult.OK;
    }

    /**
     * Maps the quadrilateral onto an upright rectangle with the average side lengths, sampling the
     * source at the pixel centres through the projective transform of the unit square onto the
     * quadrilateral.
     */
    private static Bitmap crop(Bitmap source, List<PointF> polygon) {
        int sw = source.getWidth(), sh = source.getHeight();
        // Sorted here too, so callers may pass the corners in any order.
        PointF[] q = sortCorners(polygon);
        double[] x = new double[4], y = new double[4];
        for (int i = 0; i < 4; i++) {
            x[i] = q[i].x * sw;
            y[i] = q[i].y * sh;
        }
        // Each output side is the average of its two opposite sides: a top of 400 and a bottom of
        // 380 give a width of 390.
        int outW = (int) Math.max(1, Math.round((Math.hypot(x[1] - x[0], y[1] - y[0]) + Math.hypot(x[2] - x[3], y[2] - y[3])) / 2));
        int outH = (int) Math.max(1, Math.round((Math.hypot(x[3] - x[0], y[3] - y[0]) + Math.hypot(x[2] - x[1], y[2] - y[1])) / 2));

        // sx and sy are zero for a parallelogram, which then needs no perspective terms: g = h = 0
        // and the mapping is affine.
        double sx = x[0] - x[1] + x[2] - x[3], sy = y[0] - y[1] + y[2] - y[3];
        double g = 0, h = 0;
        if (sx != 0 || sy != 0) {
            double dx1 = x[1] - x[2], dx2 = x[3] - x[2], dy1 = y[1] - y[2], dy2 = y[3] - y[2];
            double den = dx1 * dy2 - dx2 * dy1;
            g = (sx * dy2 - dx2 * sy) / den;
            h = (dx1 * sy - sx * dy1) / den;
        }
        // With these terms (0,0), (1,0), (1,1) and (0,1) map onto corners 0, 1, 2 and 3; for
        // example u = 1, v = 0 gives x = (a + c) / (g + 1) = x[1].
        double a = x[1] - x[0] + g * x[1], b = x[3] - x[0] + h * x[3], c = x[0];
        double d = y[1] - y[0] + g * y[1], e = y[3] - y[0] + h * y[3], f = y[0];

        int[] src = new int[sw * sh];
        source.getPixels(src, 0, sw, 0, 0, sw, sh);
        int[] out = new int[outW * outH];
        for (int j = 0; j < outH; j++) {
            // Adding 0.5 samples at pixel centres, so row 0 of an output 100 pixels high reads v =
            // 0.005.
            double v = (j + 0.5) / outH;
            for (int i = 0; i < outW; i++) {
                double u = (i + 0.5) / outW;
                double z = g * u + h * v + 1;
                int px = (int) Math.floor((a * u + b * v + c) / z);
                int py = (int) Math.floor((d * u + e * v + f) / z);
                // Nearest neighbour. Points outside the image are clamped and repeat the edge
                // pixel.
                out[j * outW + i] = src[Math.min(sh - 1, Math.max(0, py)) * sw + Math.min(sw - 1, Math.max(0, px))];
            }
        }
        // A bitmap created from an array is immutable. The copy is mutable, so filter can write
        // into it.
        return Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Orders any convex quadrilateral as top-left, top-right, bottom-right, bottom-left.
     */
    private static PointF[] sortCorners(List<PointF> polygon) {
        PointF tl = polygon.get(0), tr = tl, br = tl, bl = tl;
        for (PointF p : polygon) {
            // Strict comparisons: with duplicate corners the first in list order stays.
            if (p.x + p.y < tl.x + tl.y) tl = p;
            if (p.x + p.y > br.x + br.y) br = p;
            if (p.x - p.y > tr.x - tr.y) tr = p;
            if (p.x - p.y < bl.x - bl.y) bl = p;
        }
        return new PointF[] {tl, tr, br, bl};
    }

    /**
     * Applies the filter with the given code (the codes of ImageFilterType) in place.
     */
    private static Bitmap filter(Bitmap bitmap, int filterCode) {
        if (filterCode == 0) {
            return bitmap;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] histogram = new int[256];
        long sum = 0;
        int min = 255, max = 0;
        for (int p : pixels) {
            int l = luminance(p);
            histogram[l]++;
            sum += l;
            min = Math.min(min, l);
            max = Math.max(max, l);
        }
        // Without contrast there is nothing to separate, and mid-grey decides.
        int otsu = max - min < MIN_CONTRAST ? 127 : otsuThreshold(histogram);
        // Used only by code 14; integer division truncates.
        int mean = (int) (sum / pixels.length);
        // Example: luminance 50..200 gives a stretch of 1.7, mapping 50 to 0 and 200 to 255.
        // max(1, ...) keeps a flat image from dividing by zero.
        double stretch = 255.0 / Math.max(1, max - min);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int l = luminance(p);
            // An unknown code throws on the first pixel, before anything is written back, so the
            // bitmap stays unchanged.
            switch (filterCode) {
                case 1: // colour enhanced: contrast stretched to the full range
                    pixels[i] = stretched(p, min, stretch);
                    break;
                case 2: // grayscale
                    pixels[i] = Color.rgb(l, l, l);
                    break;
                case 3: // binarized at the image's own threshold
                    pixels[i] = l > otsu ? Color.WHITE : Color.BLACK;
                    break;
                case 4: // colour document: stretched, with the paper made white
                    pixels[i] = l > otsu ? Color.WHITE : stretched(p, min, stretch);
                    break;
                case 11: // pure binarized at mid-grey
                    pixels[i] = l >= 128 ? Color.WHITE : Color.BLACK;
                    break;
                case 13: // background clean: grayscale with the paper made white
                    pixels[i] = l > otsu ? Color.WHITE : Color.rgb(l, l, l);
                    break;
                case 14: // black and white at the mean luminance
                    pixels[i] = l > mean ? Color.WHITE : Color.BLACK;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown filter code: " + filterCode);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int stretched(int color, int min, double stretch) {
        // Every channel uses the luminance minimum and stretch, not its own range, so a channel
        // outside that range clips.
        return Color.rgb(level(Color.red(color), min, stretch), level(Color.green(color), min, stretch),
                level(Color.blue(color), min, stretch));
    }

    private static int level(int value, int min, double stretch) {
        // Clamped to 0..255: a channel below min would go negative, and one well above max would
        // pass 255.
        return (int) Math.max(0, Math.min(255, Math.round((value - min) * stretch)));
    }
}
