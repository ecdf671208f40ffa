package net.syvodor.snap.entity;

import java.util.Objects;

/**
 * A data file the SDK needs: where it lives on the device and where it comes from, either an
 * asset name (no URI scheme) or a URL.
 */
public class Blob {

    private final String localPath;
    private final String remotePath;

    public Blob(String localPath, String remotePath) {
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Blob)) {
            return false;
        }
        Blob blob = (Blob) o;
        // This blob's paths must be non-null, because equals calls equals on them. The other
        // blob's paths may be null.
        return localPath.equals(blob.localPath) && remotePath.equals(blob.remotePath);
    }

    @Override
    public int hashCode() {
        // Hashes both paths, matching equals.
        return Objects.hash(localPath, remotePath);
    }

    @Override
    public String toString() {
        return localPath + " <- " + remotePath;
    }
}
