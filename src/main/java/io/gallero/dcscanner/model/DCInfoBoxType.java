package io.gallero.dcscanner.model;

/**
 * Kind of box on a disability certificate.
 */
public enum DCInfoBoxType {
    /**
     * Only two kinds exist; a switch over them should cover both.
     */
    DCRectPatientInfoBox,
    DCRectCheckbox
}
