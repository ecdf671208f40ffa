package net.syvodor.snap.blob;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;

import net.syvodor.snap.Constants;

/**
 * Where the SDK's data files are fetched from: the OCR files and the document classifiers under
 * the location that GalleroSDKInitializer.ocrBlobsPath stored, the language classifier at the one
 * that languageClassifierBlobPath stored.
 */
public class RemoteStorage {

    private final SharedPreferences preferences;

    public RemoteStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Uri blobUri(String fileName) throws IOException {
        return location(Constants.META_INFO_OCR_BLOBS_PATH).buildUpon().appendPath(fileName).build();
    }

    public Uri blobUri(String isoCode, String fileName) throws IOException {
        // Example: isoCode "deu" and fileName "x" give <ocr path>/deu/x. appendPath encodes each
        // segment, so a slash inside a name is escaped.
        return location(Constants.META_INFO_OCR_BLOBS_PATH).buildUpon().appendPath(isoCode).appendPath(fileName).build();
    }

    public Uri languageClassifierUri() throws IOException {
        return location(Constants.META_INFO_LANGUAGE_CLASSIFIER_BLOB_PATH);
    }

    /**
     * A key that was never stored throws IOException, so an unset location surfaces through the
     * same checked exception as other I/O failures.
     */
    private Uri location(String key) throws IOException {
        String path = preferences.getString(key, null);
        if (path == null) {
            throw new IOException("No location set for " + key);
        }
        return Uri.parse(path);
    }
}
