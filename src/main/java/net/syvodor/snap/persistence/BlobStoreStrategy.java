/*
 * Builds the SDK's data paths from one root, the "gallero" folder in the app's files directory;
 * each getter only makes a File object and creates nothing on disk.
 */
package net.syvodor.snap.persistence;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its data files: under the app's files folder.
 */
public class BlobStoreStrategy {

    private final File root;

    public BlobStoreStrategy(Context context) {
        this.root = new File(context.getFilesDir(), "gallero");
    }

    public File getOCRDataDirectory() {
        return new File(root, "tessdata");
    }

    public File getBinariesDirectory() {
        return new File(root, "bin");
    }

    public File getDocumentClassifierDirectory() {
        return new File(root, "classifier");
    }

    public File getBanksDataFile() {
        return new File(root, "banks.csv");
    }

    /**
     * Lives inside the OCR data folder, so it moves with getOCRDataDirectory.
     */
    public File getMRZTraindataFile() {
        return new File(getOCRDataDirectory(), "ocrb.traineddata");
    }
}
