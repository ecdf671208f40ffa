/*
 * Stand-in for Google Play Services Vision's BarcodeDetector (not served from Maven Central):
 * the members the SDK calls, with the decoding handed on to ZXing. After release() it detects
 * nothing more.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {

    private static final BarcodeFormat[] ZXING_FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean released;

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & (1 << i)) != 0) {
                possible.add(ZXING_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * The barcodes found in the frame, upright or turned; at most one here.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        if (released) {
            throw new IllegalStateException("The detector has been released");
        }
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int w = frame.getWidth(), h = frame.getHeight();
        byte[] luminance = new byte[w * h];
        frame.getImageData().duplicate().get(luminance);
        Result result = decode(luminance, w, h);
        boolean turned = false;
        if (result == null) {
            // Turned clockwise: the frame's point (x, y) is at (h - 1 - y, x).
            byte[] turnedLuminance = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turnedLuminance[x * h + h - 1 - y] = luminance[y * w + x];
                }
            }
            result = decode(turnedLuminance, h, w);
            turned = true;
        }
        if (result != null) {
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.format = 1 << Arrays.asList(ZXING_FORMATS).indexOf(result.getBarcodeFormat());
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                int x = Math.round(points[i].getX()), y = Math.round(points[i].getY());
                barcode.cornerPoints[i] = turned ? new Point(y, h - 1 - x) : new Point(x, y);
            }
            // In this stub at most one barcode is reported per frame, whereas the Play Services
            // detector can return several.
            barcodes.append(0, barcode);
        }
        return barcodes;
    }

    private Result decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public boolean isOperational() {
        // Fixed true in this stub; in Play Services it tells whether the detector's native parts
        // are ready and can be false.
        return true;
    }

    public void release() {
        released = true;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        /**
         * @param formats the Barcode format flags, or-ed; 0 for all
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
