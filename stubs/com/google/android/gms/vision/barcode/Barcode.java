/*
 * Stand-in for Google Play Services Vision's Barcode (not served from Maven Central): the fields,
 * method and format flags the SDK uses.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    public int format;
    public String rawValue;
    public Point[] cornerPoints;

    /**
     * The smallest rectangle holding the corner points.
     */
    public Rect getBoundingBox() {
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }
}
