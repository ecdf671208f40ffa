package io.gallero.dcscanner.model;

import java.util.List;

/**
 * The result of one disability certificate recognition: whether it succeeded, the boxes found and
 * the dates read.
 */
public class DisabilityCertificateRecognizerResultInfo {
    public final boolean recognitionSuccessful;
    public final List<DisabilityCertificateInfoBox> checkboxes;
    public final List<DateRecord> dates;

    /**
     * The lists are kept as passed, not copied, so later changes made by the caller show through
     * in this result.
     */
    public DisabilityCertificateRecognizerResultInfo(boolean recognitionSuccessful, List<DisabilityCertificateInfoBox> checkboxes, List<DateRecord> dates) {
        this.recognitionSuccessful = recognitionSuccessful;
        this.checkboxes = checkboxes;
        this.dates = dates;
    }
}
