/*
 * Wraps one decoded barcode so it can be passed through a Parcel. Fields are written in a fixed
 * order: text, raw bytes, points, then the format's enum name. CREATOR reads them back in that
 * same order.
 */
package io.gallero.sdk.barcode.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A decoded barcode: its text, raw bytes (null where the format has none), corner points and
 * format.
 */
public class BarcodeScanningResult implements Parcelable {

    private final String text;
    private final byte[] rawBytes;
    private final ResultPoint[] resultPoints;
    private final BarcodeFormat barcodeFormat;

    public BarcodeScanningResult(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat barcodeFormat) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.resultPoints = resultPoints;
        this.barcodeFormat = barcodeFormat;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public ResultPoint[] getResultPoints() {
        return resultPoints;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // Android writes a null array as a length of -1, so createByteArray reads a null rawBytes
        // back as null.
        dest.writeByteArray(rawBytes);
        dest.writeTypedArray(resultPoints, flags);
        // The format travels as its enum name and is turned back into the constant with valueOf.
        // This requires a non-null format, and the name must exist in BarcodeFormat on the
        // receiving side.
        dest.writeString(barcodeFormat.name());
    }

    public static final Creator<BarcodeScanningResult> CREATOR = new Creator<BarcodeScanningResult>() {
        @Override
        public BarcodeScanningResult createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so these reads line up with the
            // write order in writeToParcel.
            return new BarcodeScanningResult(in.readString(), in.createByteArray(),
                    in.createTypedArray(ResultPoint.CREATOR), BarcodeFormat.valueOf(in.readString()));
        }

        @Override
        public BarcodeScanningResult[] newArray(int size) {
            return new BarcodeScanningResult[size];
        }
    };
}
