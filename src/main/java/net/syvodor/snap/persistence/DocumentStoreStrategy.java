package net.syvodor.snap.persistence;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Keeps each document in a folder of its own, named by its id, under the app's files folder.
 */
public class DocumentStoreStrategy {

    private final File root;

    public DocumentStoreStrategy(Context context) {
        this.root = new File(context.getFilesDir(), "gallero/documents");
    }

    /**
     * @return the suggested name, or, where a stored document has it, the name with the first free
     * " (n)" before its extension
     */
    public String getUniqueName(String suggestedName) {
        // The extension keeps its dot and goes back after the counter, e.g. "scan.pdf" with "scan
        // (2).pdf" taken gives "scan (3).pdf".
        String base = FilenameUtils.removeExtension(suggestedName);
        String extension = suggestedName.substring(base.length());
        String name = suggestedName;
        // Numbering starts at 2, the bare name counting as the first.
        for (int n = 2; isTaken(name); n++) {
            name = base + " (" + n + ")" + extension;
        }
        return name;
    }

    private boolean isTaken(String name) {
        // A name taken in any document's folder counts. listFiles gives null when the root is
        // missing, and then no name is taken.
        File[] documents = root.listFiles();
        if (documents != null) {
            for (File document : documents) {
                if (new File(document, name).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void ensureDocumentDirectory(String documentId) throws IOException {
        File directory = new File(root, documentId);
        // An existing folder is fine; only a failed creation throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create document directory " + directory);
        }
    }

    public File getDocumentFile(String documentId, String documentName) {
        return new File(new File(root, documentId), documentName);
    }

    public File getThumbnailFile(String documentId) {
        return new File(new File(root, documentId), "thumbnail.jpg");
    }
}
