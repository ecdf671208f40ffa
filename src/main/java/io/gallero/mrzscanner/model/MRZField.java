/*
 * Holds one named value with its average recognition confidence and can be sent through an Android
 * Parcel. The integer constructor maps a numeric code to an MRZFieldName, and the name-only
 * constructor builds an empty placeholder. The Parcel constructor and writeToParcel must read and
 * write the three values in the same order.
 */
package io.gallero.mrzscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MRZField implements Parcelable {

    public final MRZFieldName name;
    public final String value;
    public final double averageRecognitionConfidence;

    /**
     * Builds a placeholder with an empty string and zero confidence;
     * MRZRecognitionResult.fieldByName returns one of these when a name is absent from its list.
     */
    public MRZField(MRZFieldName name) {
        this.name = name;
        this.value = "";
        this.averageRecognitionConfidence = 0.0;
    }

    public MRZField(int name, String value, double averageRecognitionConfidence) {
        this.name = fieldNameFromInt(name);
        this.value = value;
        this.averageRecognitionConfidence = averageRecognitionConfidence;
    }

    /**
     * Reads in the same order writeToParcel writes: value, then confidence, then the enum's name.
     */
    protected MRZField(Parcel in) {
        value = in.readString();
        averageRecognitionConfidence = in.readDouble(); 
        // valueOf throws IllegalArgumentException if the stored name matches no MRZFieldName
        // constant.
        name = MRZFieldName.valueOf(in.readString());
    }

    protected MRZFieldName fieldNameFromInt(int value) {
        // Codes 1 to 14 map to named fields; 0, negatives and values above 14 fall through to
        // Unknown.
        switch(value) {
            case 1:
                return MRZFieldName.DocumentCode;
            case 2:
                return MRZFieldName.IssuingStateOrOrganization;
            case 3:
                return MRZFieldName.DepartmentOfIssuance;
            case 4:
                return MRZFieldName.FirstName;
            case 5:
                return MRZFieldName.LastName;
            case 6:
                return MRZFieldName.Nationality;
            case 7:
                return MRZFieldName.DateOfBirth;
            case 8:
                return MRZFieldName.Gender;
            case 9:
                return MRZFieldName.DateOfExpiry;
            case 10:
                return MRZFieldName.PersonalNumber;
            case 11:
                return MRZFieldName.TravelDocType;
            case 12:
                return MRZFieldName.Optional1;
            case 13:
                return MRZFieldName.Optional2;
            case 14:
                return MRZFieldName.DiscreetIssuingStateOrOrganization;
        }
        return MRZFieldName.Unknown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(value);
        parcel.writeDouble(averageRecognitionConfidence);
        // Stores the enum by name rather than by ordinal, so reordering the MRZFieldName constants
        // does not change what is read back, but renaming a constant does.
        parcel.writeString(name.name());
    }

    public static final Creator<MRZField> CREATOR = new Creator<MRZField>() {
        @Override
        public MRZField createFromParcel(Parcel in) {
            return new MRZField(in);
        }

        @Override
        public MRZField[] newArray(int size) {
            return new MRZField[size];
        }
    };
}
