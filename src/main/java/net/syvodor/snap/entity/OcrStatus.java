/*
 * The OCR state of a document; its only value is NOT_SCHEDULED.
 */
package net.syvodor.snap.entity;

public enum OcrStatus {
    NOT_SCHEDULED
}
