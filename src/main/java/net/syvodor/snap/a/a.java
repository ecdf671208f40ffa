package net.syvodor.snap.a;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;

/**
 * Where the SDK's data files are fetched from: the OCR files and the document classifiers under
 * the location that GalleroSDKInitializer.ocrBlobsPath stored, the language classifier at the one
 * that languageClassifierBlobPath stored.
 */
public class a {

    private static final String OCR_BLOBS_PATH = "GALLERO_SDK_OCR_BLOBS_PATH";
    private static final String LANGUAGE_CLASSIFIER_BLOB_PATH = "GALLERO_SDK_LANGUAGE_CLASSIFIER_BLOB_PATH";

    private final SharedPreferences preferences;

    public a(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Uri a(String fileName) throws IOException {
        return location(OCR_BLOBS_PATH).buildUpon().appendPath(fileName).build();
    }

    public Uri a(String isoCode, String fileName) throws IOException {
        return location(OCR_BLOBS_PATH).buildUpon().appendPath(isoCode).appendPath(fileName).build();
    }

    public Uri a() throws IOException {
        return location(LANGUAGE_CLASSIFIER_BLOB_PATH);
    }

    private Uri location(String key) throws IOException {
        String path = preferences.getString(key, null);
        if (path == null) {
            throw new IOException("No location set for " + key);
        }
        return Uri.parse(path);
    }
}
