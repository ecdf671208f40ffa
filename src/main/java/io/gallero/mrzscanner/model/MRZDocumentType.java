package io.gallero.mrzscanner.model;

/**
 * Kind of travel document a machine readable zone belongs to.
 */
public enum MRZDocumentType {
    /**
     * A switch over these kinds must also handle Undefined.
     */
    Passport,
    TravelDocument,
    Visa,
    IDCard,
    Undefined
}
