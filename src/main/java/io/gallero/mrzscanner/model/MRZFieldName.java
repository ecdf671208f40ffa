package io.gallero.mrzscanner.model;

/**
 * Names of the values read from a machine readable zone; native code refers to them by the
 * integer codes that MRZField maps.
 */
public enum MRZFieldName {
    /**
     * These names are not written into parcels here; the codes native code uses are mapped by
     * MRZField.
     */
    DocumentCode,
    IssuingStateOrOrganization,
    DepartmentOfIssuance,
    FirstName,
    LastName,
    Nationality,
    DateOfBirth,
    Gender,
    DateOfExpiry,
    PersonalNumber,
    TravelDocType,
    Optional1,
    Optional2,
    DiscreetIssuingStateOrOrganization,
    Unknown
}
