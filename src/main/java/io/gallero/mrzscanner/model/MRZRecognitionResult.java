/*
 * Carries the outcome of one recognition: the recognized fields, check-digit counts, document
 * type, a success flag and the recognized text lines, and can be sent through an Android Parcel.
 * The deprecated string members repeat single field values. The main constructor fills them by
 * looking each name up in the field list through fieldByName. The deprecated constructor takes the
 * strings directly and leaves the list empty. Every named accessor is a one-name lookup through
 * fieldByName, which never returns null.
 */
package io.gallero.mrzscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MRZRecognitionResult implements Parcelable {
    public final List<MRZField> fields;

    @Deprecated
    public final String documentCode;

    @Deprecated
    public final String issuingStateOrOrganization;

    @Deprecated
    public final String departmentOfIssuance;

    @Deprecated
    public final String firstName;

    @Deprecated
    public final String lastName;

    @Deprecated
    public final String nationality;

    @Deprecated
    public final String dateOfBirth;

    @Deprecated
    public final String gender;

    @Deprecated
    public final String dateOfExpiry;

    @Deprecated
    public final String personalNumber;

    @Deprecated
    public final String optional1;

    @Deprecated
    public final String optional2;

    @Deprecated
    public final String discreetIssuingStateOrOrganization;

    public final int validCheckDigitsCount;
    public final int checkDigitsCount;
    public final MRZDocumentType travelDocType;
    public final boolean recognitionSuccessful;
    public final List<MRZTextRecognitionResult> recognizedMRZLines;

    public MRZRecognitionResult(List<MRZField> fields,
                               int validCheckDigitsCount,
                               int checkDigitsCount,
                               int travelDocTypeInt,
                               boolean recognitionSuccessful,
                               List<MRZTextRecognitionResult> recognizedMRZLines
    ) {
        // This list must be assigned before the lookups below, because each lookup scans it; a
        // null list would make the first lookup throw NullPointerException.
        this.fields = fields;

        // A name missing from the list yields the placeholder's empty string, so these strings are
        // "" rather than null when that field was not found.
        documentCode = documentCodeField().value;
        firstName = firstNameField().value;
        lastName = lastNameField().value;
        issuingStateOrOrganization = issuingStateOrOrganizationField().value;
        departmentOfIssuance = departmentOfIssuanceField().value;
        nationality = nationalityField().value;
        dateOfBirth = dateOfBirthField().value;
        gender = genderField().value;
        dateOfExpiry = dateOfExpiryField().value;
        personalNumber = personalNumberField().value;
        optional1 = optional1Field().value;
        optional2 = optional2Field().value;
        discreetIssuingStateOrOrganization = discreetIssuingStateOrOrganizationField().value;

        this.validCheckDigitsCount = validCheckDigitsCount;
        this.checkDigitsCount = checkDigitsCount;
        travelDocType = docTypeFromInt(travelDocTypeInt);
        this.recognitionSuccessful = recognitionSuccessful;
        this.recognizedMRZLines = recognizedMRZLines;
    }

    /**
     * The field list starts empty, so every field accessor returns an empty placeholder even
     * though the deprecated strings hold values; the list and the strings can therefore disagree.
     */
    @Deprecated
    public MRZRecognitionResult(String documentCode,
                                String firstName,
                                String lastName,
                                String issuingStateOrOrganization,
                                String departmentOfIssuance,
                                String nationality,
                                String dateOfBirth,
                                String gender,
                                String dateOfExpiry,
                                String documentNumber,
                                String optional1,
                                String optional2,
                                String discreetIssuingStateOrOrganization,
                                int validCheckDigitsCount,
                                int checkDigitsCount,
                                int travelDocTypeInt,
                                boolean recognitionSuccessful,
                                List<MRZTextRecognitionResult> recognizedMRZLines
                                ) {
        fields = new ArrayList<>();
        this.documentCode = documentCode;
        this.firstName = firstName;
        this.lastName = lastName;
        this.issuingStateOrOrganization = issuingStateOrOrganization;
        this.departmentOfIssuance = departmentOfIssuance;
        this.nationality = nationality;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
        this.dateOfExpiry = dateOfExpiry;
        // The documentNumber argument is stored as personalNumber; the class has no documentNumber
        // member.
        this.personalNumber = documentNumber;
        this.optional1 = optional1;
        this.optional2 = optional2;
        this.discreetIssuingStateOrOrganization = discreetIssuingStateOrOrganization;
        this.validCheckDigitsCount = validCheckDigitsCount;
        this.checkDigitsCount = checkDigitsCount;
        travelDocType = docTypeFromInt(travelDocTypeInt);
        this.recognitionSuccessful = recognitionSuccessful;
        this.recognizedMRZLines = recognizedMRZLines;
    }

    /**
     * The read order must match writeToParcel exactly: the success byte, the field list, thirteen
     * strings in the order they are written (which differs from the declaration order), two ints,
     * the line list, then the document type name. Changing the order on one side only misreads
     * every later value.
     */
    protected MRZRecognitionResult(Parcel in) {
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        recognitionSuccessful = in.readByte() != 0;
        fields = in.createTypedArrayList(MRZField.CREATOR);
        documentCode = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        issuingStateOrOrganization = in.readString();
        departmentOfIssuance = in.readString();
        nationality = in.readString();
        dateOfBirth = in.readString();
        gender = in.readString();
        dateOfExpiry = in.readString();
        personalNumber = in.readString();
        optional1 = in.readString();
        optional2 = in.readString();
        discreetIssuingStateOrOrganization = in.readString();
        validCheckDigitsCount = in.readInt();
        checkDigitsCount = in.readInt();
        recognizedMRZLines = in.createTypedArrayList(MRZTextRecognitionResult.CREATOR);
        // valueOf throws IllegalArgumentException if the name matches no MRZDocumentType constant.
        travelDocType = MRZDocumentType.valueOf(in.readString());
    }

    public static final Creator<MRZRecognitionResult> CREATOR = new Creator<MRZRecognitionResult>() {
        @Override
        public MRZRecognitionResult createFromParcel(Parcel in) {
            return new MRZRecognitionResult(in);
        }

        @Override
        public MRZRecognitionResult[] newArray(int size) {
            return new MRZRecognitionResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (recognitionSuccessful ? 1 : 0));
        // Both the list and the deprecated strings are written, so a result built by the
        // deprecated constructor keeps its strings after a round trip even though its list is
        // empty.
        dest.writeTypedList(fields);
        dest.writeString(documentCode);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(issuingStateOrOrganization);
        dest.writeString(departmentOfIssuance);
        dest.writeString(nationality);
        dest.writeString(dateOfBirth);
        dest.writeString(gender);
        dest.writeString(dateOfExpiry);
        dest.writeString(personalNumber);
        dest.writeString(optional1);
        dest.writeString(optional2);
        dest.writeString(discreetIssuingStateOrOrganization);
        dest.writeInt(validCheckDigitsCount);
        dest.writeInt(checkDigitsCount);
        dest.writeTypedList(recognizedMRZLines);
        // The document type travels as its enum name rather than its integer code, so the reading
        // side does not go through docTypeFromInt.
        dest.writeString(travelDocType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected MRZDocumentType docTypeFromInt(int value) {
        // Codes 0 to 3 map to the four named types; any other value, e.g. 4 or -1, gives
        // Undefined.
        switch(value) {
            case 0:
                return MRZDocumentType.Passport;
            case 1:
                return MRZDocumentType.TravelDocument;
            case 2:
                return MRZDocumentType.Visa;
            case 3:
                return MRZDocumentType.IDCard;
        }
        return MRZDocumentType.Undefined;
    }

    /**
     * Scans the list from the front and returns the first field with a matching name, so a later
     * duplicate is never returned. When nothing matches, it builds a fresh empty placeholder on
     * each call and does not add it to the list.
     */
    public MRZField fieldByName(MRZFieldName fieldName) {
        for (final ListIterator<MRZField> i = fields.listIterator(); i.hasNext();) {
            MRZField field = i.next();
            if (field.name == fieldName) {
                return field;
            }
        }
        return new MRZField(fieldName);
    }
    public MRZField documentCodeField() {
        return fieldByName(MRZFieldName.DocumentCode);
    }
    public MRZField issuingStateOrOrganizationField() {
        return fieldByName(MRZFieldName.IssuingStateOrOrganization);
    }
    public MRZField departmentOfIssuanceField() {
        return fieldByName(MRZFieldName.DepartmentOfIssuance);
    }
    public MRZField firstNameField() {
        return fieldByName(MRZFieldName.FirstName);
    }
    public MRZField lastNameField() {
        return fieldByName(MRZFieldName.LastName);
    }
    public MRZField nationalityField() {
        return fieldByName(MRZFieldName.Nationality);
    }
    public MRZField dateOfBirthField() {
        return fieldByName(MRZFieldName.DateOfBirth);
    }
    public MRZField genderField() {
        return fieldByName(MRZFieldName.Gender);
    }
    public MRZField dateOfExpiryField() {
        return fieldByName(MRZFieldName.DateOfExpiry);
    }
    public MRZField personalNumberField() {
        return fieldByName(MRZFieldName.PersonalNumber);
    }
    /**
     * TravelDocType has no deprecated string, so its text value is reachable only here; it is kept
     * apart from the travelDocType enum, which is built from the integer code.
     */
    public MRZField travelDocTypeField() {
        return fieldByName(MRZFieldName.TravelDocType);
    }
    public MRZField optional1Field() {
        return fieldByName(MRZFieldName.Optional1);
    }
    public MRZField optional2Field() {
        return fieldByName(MRZFieldName.Optional2);
    }
    public MRZField discreetIssuingStateOrOrganizationField() {
        return fieldByName(MRZFieldName.DiscreetIssuingStateOrOrganization);
    }
}
