/*
 * Shared SDK values: meta-data keys, a temporary file prefix, file extensions, MIME types, log
 * tags, JPEG quality settings and a default external directory name. Fields of an interface are
 * implicitly public, static and final.
 */
package net.syvodor.snap;

public interface Constants {

    public String META_INFO_LANGUAGE_CLASSIFIER_BLOB_PATH = "GALLERO_SDK_LANGUAGE_CLASSIFIER_BLOB_PATH";



    public String META_INFO_OCR_BLOBS_PATH = "GALLERO_SDK_OCR_BLOBS_PATH";

    public String TEMP_FILE_PREFIX = "gallero_";

    public String EXTENSION_PDF = ".pdf";

    public String MIME_PDF = "application/pdf";

    public String DEBUG_LOADER_TAG = "Loader";

    public String DEBUG_OCR_TAG = "OCR";

    public String EXTENSION_JPG = ".jpg";

    public String EXTENSION_JPEG = ".jpeg";

    public String MIME_JPEG = "image/jpeg";

    public int JPEG_QUALITY = 90;

    public int MAX_JPEG_QUALITY = 100;

    public String META_INFO_LICENSE_KEY = "GALLERO_SDK_LICENSE_KEY";

    public String DEFAULT_EXTERNAL_DIR_NAME = "Gallero";

}
