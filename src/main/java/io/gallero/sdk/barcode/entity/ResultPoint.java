/*
 * Stores one barcode corner as a float x/y pair and sends it through a Parcel as two floats, x
 * first. Int coordinates are widened to float by the second constructor.
 */
package io.gallero.sdk.barcode.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a found barcode, in frame pixels.
 */
public class ResultPoint implements Parcelable {

    private final float x;
    private final float y;

    public ResultPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Example: new ResultPoint(12, 30) stores 12.0f and 30.0f.
     */
    public ResultPoint(int x, int y) {
        this((float) x, (float) y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Creator<ResultPoint> CREATOR = new Creator<ResultPoint>() {
        @Override
        public ResultPoint createFromParcel(Parcel in) {
            // The first readFloat is evaluated before the second, so it fills x, matching the
            // x-then-y order of writeToParcel.
            return new ResultPoint(in.readFloat(), in.readFloat());
        }

        @Override
        public ResultPoint[] newArray(int size) {
            return new ResultPoint[size];
        }
    };
}
