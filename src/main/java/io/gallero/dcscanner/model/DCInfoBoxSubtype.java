package io.gallero.dcscanner.model;

/**
 * What a box on a disability certificate stands for.
 */
public enum DCInfoBoxSubtype {
    /**
     * Renaming a value changes its name(), which any lookup by valueOf depends on.
     */
    DCBoxUnknown,
    DCBoxPatientInfo,
    DCBoxWorkAccident,
    DCBoxAssignedToAccidentInsuranceDoctor,
    DCBoxInitialCertificate,
    DCBoxRenewedCertificate
}
