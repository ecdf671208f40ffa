/*
 * Holds one recognized MRZ line as text plus confidence, and carries it between Android components
 * through Parcel. The parcel layout is the text string followed by the confidence double. The
 * protected Parcel constructor and CREATOR read the fields in that same order.
 */
package io.gallero.mrzscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recognized line of a machine readable zone: its text and the recognition confidence of the
 * line, from 0 to 1.
 */
public class MRZTextRecognitionResult implements Parcelable {

    public final String text;
    public final double confidence;

    public MRZTextRecognitionResult(String text, double confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, text then confidence. Changing
     * either side alone would shift every later read.
     */
    protected MRZTextRecognitionResult(Parcel in) {
        text = in.readString();
        confidence = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeDouble(confidence);
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Creator<MRZTextRecognitionResult> CREATOR = new Creator<MRZTextRecognitionResult>() {
        @Override
        public MRZTextRecognitionResult createFromParcel(Parcel in) {
            return new MRZTextRecognitionResult(in);
        }

        @Override
        public MRZTextRecognitionResult[] newArray(int size) {
            return new MRZTextRecognitionResult[size];
        }
    };
}
