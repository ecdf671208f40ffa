/*
 * Describes one box by its kind, its subtype, whether it holds contents, and a confidence value
 * for those contents. The constructor turns both integer codes into enums, and every field is
 * final.
 */
package io.gallero.dcscanner.model;

public class DisabilityCertificateInfoBox {
    public final DCInfoBoxType rectType;
    public final DCInfoBoxSubtype subType;
    public final boolean hasContents;
    public final double contentsValidationConfidenceValue;

    public DisabilityCertificateInfoBox(int rectType, int subType, boolean hasContents, double contentsValidationConfidenceValue) {
        this.rectType = dcInfoBoxTypeFromInt(rectType);
        this.subType = dcInfoBoxSubtypeFromInt(subType);
        this.hasContents = hasContents;
        this.contentsValidationConfidenceValue = contentsValidationConfidenceValue;
    }

    private DCInfoBoxType dcInfoBoxTypeFromInt(int typeInt) {
        // Only code 0 gives DCRectPatientInfoBox; every other code, negatives included, gives
        // DCRectCheckbox.
        return switch (typeInt) {
            case 0 -> DCInfoBoxType.DCRectPatientInfoBox;
            default -> DCInfoBoxType.DCRectCheckbox;
        };
    }

    private DCInfoBoxSubtype dcInfoBoxSubtypeFromInt(int subtypeInt) {
        // Codes 1 to 5 map to named subtypes; 0 and anything outside 0 to 5 both give
        // DCBoxUnknown, so the two cases cannot be told apart afterwards.
        return switch (subtypeInt) {
            case 0 -> DCInfoBoxSubtype.DCBoxUnknown;
            case 1 -> DCInfoBoxSubtype.DCBoxPatientInfo;
            case 2 -> DCInfoBoxSubtype.DCBoxWorkAccident;
            case 3 -> DCInfoBoxSubtype.DCBoxAssignedToAccidentInsuranceDoctor;
            case 4 -> DCInfoBoxSubtype.DCBoxInitialCertificate;
            case 5 -> DCInfoBoxSubtype.DCBoxRenewedCertificate;
            default -> DCInfoBoxSubtype.DCBoxUnknown;
        };
    }
}
