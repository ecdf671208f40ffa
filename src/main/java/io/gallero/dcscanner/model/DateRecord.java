/*
 * Holds one recognized date string with its type and two confidence values, turning the caller's
 * integer type code into a DateRecordType.
 */
package io.gallero.dcscanner.model;

public class DateRecord {
    public final String dateString;
    public final DateRecordType type;
    /**
     * The constructor always replaces these initial 0.0 values; unlike the other two fields, both
     * confidences can still be changed after construction.
     */
    public double recognitionConfidenceValue = 0.0;
    public double validationConfidenceValue = 0.0;

    public DateRecord(String dateString, int type, double recognitionConfidenceValue, double validationConfidenceValue) {
        this.dateString = dateString;
        this.type = dateRecordTypeFromInt(type);
        this.recognitionConfidenceValue = recognitionConfidenceValue;
        this.validationConfidenceValue = validationConfidenceValue;
    }

    private DateRecordType dateRecordTypeFromInt(int typeInt) {
        // Codes 0 to 2 map to named types; any other value, e.g. 3 or -1, becomes
        // DateRecordUndefined instead of failing.
        return switch (typeInt) {
            case 0 -> DateRecordType.DateRecordIncapableOfWorkSince;
            case 1 -> DateRecordType.DateRecordIncapableOfWorkUntil;
            case 2 -> DateRecordType.DateRecordDiagnosedOn;
            default -> DateRecordType.DateRecordUndefined;
        };
    }
}
