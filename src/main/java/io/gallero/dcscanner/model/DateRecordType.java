package io.gallero.dcscanner.model;

/**
 * Role of a date on a disability certificate.
 */
public enum DateRecordType {
    /**
     * A switch over these roles must also handle DateRecordUndefined.
     */
    DateRecordIncapableOfWorkSince,
    DateRecordIncapableOfWorkUntil,
    DateRecordDiagnosedOn,
    DateRecordUndefined
}
