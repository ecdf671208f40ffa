/*
 * Checks whether blobs are present on disk and brings in missing ones, either by copying bundled
 * assets or by queuing Android DownloadManager downloads. Each queued download ID is added to a
 * string set in SharedPreferences. hasActiveDownloads later reads that set to ask DownloadManager
 * whether any of those downloads is still pending, running or paused. Availability means only that
 * the blob's local file exists. BlobFactory supplies the blob lists for OCR languages, the
 * language detector and the document classifier.
 */
package net.syvodor.snap.blob;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import net.syvodor.snap.entity.Blob;
import net.syvodor.snap.entity.Language;
import net.syvodor.snap.persistence.BlobStoreStrategy;
import net.syvodor.snap.util.CursorUtil;
import net.syvodor.snap.util.log.Logger;
import net.syvodor.snap.util.log.LoggerProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Manages blobs required by the SDK functionality.
 */
public class BlobManager {

    /**
     * SharedPreferences key for the set of download IDs started by download(). This code only adds
     * to the set, and finished IDs are filtered out by the status query instead.
     */
    private static final String STARTED_BLOB_DOWNLOADS = "STARTED_BLOB_DOWNLOADS";
    private final Logger logger = LoggerProvider.getLogger();
    private final BlobStoreStrategy blobStoreStrategy;
    private final DownloadManager downloadManager;
    private final SharedPreferences sharedPreferences;
    private final AssetManager assetManager;
    private final BlobFactory blobFactory;

    @Inject
    public BlobManager(BlobStoreStrategy blobStoreStrategy, DownloadManager downloadManager, SharedPreferences sharedPreferences, AssetManager assetManager, BlobFactory blobFactory) {
        this.blobStoreStrategy = blobStoreStrategy;
        this.downloadManager = downloadManager;
        this.sharedPreferences = sharedPreferences;
        this.assetManager = assetManager;
        this.blobFactory = blobFactory;
    }

    /**
     * @param blobs Blobs required for proper SDK operation
     * @return {@code true} only if all requested blobs exist
     */
    public boolean allBlobsAvailable(@NotNull Collection<Blob> blobs) {
        // Stops at the first missing blob, and an empty collection counts as all available.
        for (Blob blob : blobs) {
            if (!isBlobAvailable(blob)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param blob A blob required for proper SDK operation
     * @return {@code true} only if requested blob exists
     */
    public boolean isBlobAvailable(@NotNull Blob blob) {
        // A file that exists but is incomplete still counts as available.
        return new File(blob.getLocalPath()).exists();
    }

    /**
     * @return All languages for that there are working data files in blob store
     */
    @NotNull
    public Set<Language> getAllLanguagesWithAvailableOcrBlobs() throws IOException {
        Set<Language> languages = EnumSet.noneOf(Language.class);
        File dataDir = blobStoreStrategy.getOCRDataDirectory();
        // listFiles returns null when the directory doesn't exist or can't be read, which yields
        // an empty set.
        File[] ocrDataFiles = dataDir.listFiles();

        if (ocrDataFiles != null) {
            for (File file : ocrDataFiles) {
                if (file.isDirectory()) {
                    continue;
                }

                // A file such as eng.traineddata maps to the code eng, and names that match no
                // language are ignored.
                String extensionLessFilePath = FilenameUtils.removeExtension(file.getName());
                Language language = Language.languageByIso(extensionLessFilePath);

                if (language != null) {
                    // A language counts only when every blob it needs is present, including OSD,
                    // the PDF font and any language-specific extras.
                    Collection<Blob> blobs = blobFactory.ocrLanguageBlobs(language);
                    if (allBlobsAvailable(blobs)) {
                        languages.add(language);
                    }
                }
            }
        }

        return languages;
    }

    @NotNull
    public File getOCRBlobsDirectory() throws IOException {
        File directory = blobStoreStrategy.getOCRDataDirectory();
        // Creates the directory on demand and throws only when it is missing and cannot be made.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Can't get OCR blobs directory");
        }
        return directory;
    }

    @NotNull
    public File getBanksDataFile() throws IOException {
        File file = blobStoreStrategy.getBanksDataFile();
        if (!file.exists()) {
            throw new IOException("Can't get banks data file");
        }
        return file;
    }

    @NotNull
    public File getMRZTraineddataFile() throws IOException {
        File file = blobStoreStrategy.getMRZTraindataFile();

        if (!file.exists()) {
            throw new IOException("Can't get MRZ traineddata file");
        }

        return file;
    }

    /**
     * @param blob                {@link Blob} that need to be got from internet.
     *                            If the blob is from local assets then it will be copied right away, otherwise an
     *                            async request to fetch it from a remote storage will be performed.
     * @param allowMeteredNetwork In case of download whether a mobile connection may be used besides Wi-Fi
     * @return Download ID for new download or {@code -1} if file is already available or copied from assets
     * @throws IOException
     */
    public long fetch(@NotNull Blob blob, boolean allowMeteredNetwork) throws IOException {
        long downloadId;

        // A blob already present needs no work and returns -1, the same value as an asset copy, so
        // -1 alone doesn't tell the caller which happened.
        if (isBlobAvailable(blob)) {
            downloadId = -1;
        } else {
            ensureDirectoryCreated(blob);
            Uri remote = Uri.parse(blob.getRemotePath());
            // A remote path without a scheme, such as pdf.ttf, names a bundled asset and is copied
            // synchronously. One with a scheme, such as an https URI, is queued for download.
            if (TextUtils.isEmpty(remote.getScheme())) {
                downloadId = copyFromAssets(blob, remote);
            } else {
                downloadId = download(blob, remote, allowMeteredNetwork);
            }
        }

        return downloadId;
    }

    private long copyFromAssets(Blob blob, Uri remote) throws IOException {
        InputStream input = assetManager.open(remote.getPath());
        File file = new File(blob.getLocalPath());
        FileUtils.copyInputStreamToFile(input, file);
        return -1;
    }

    private long download(Blob blob, Uri remote, boolean allowMeteredNetwork) throws IOException {
        // Wi-Fi is always allowed, and mobile data is added to the bitmask only when
        // allowMeteredNetwork is set.
        int networkTypes = DownloadManager.Request.NETWORK_WIFI;
        if (allowMeteredNetwork) {
            networkTypes |= DownloadManager.Request.NETWORK_MOBILE;
        }
        DownloadManager.Request request = new DownloadManager.Request(remote)
                .setAllowedNetworkTypes(networkTypes)
                .setDestinationUri(Uri.fromFile(new File(blob.getLocalPath())));
        // enqueue returns at once and the file arrives at the local path later. The ID is
        // persisted so that hasActiveDownloads can track it.
        long downloadId = downloadManager.enqueue(request);
        saveDownloadId(downloadId);

        return downloadId;
    }

    private void ensureDirectoryCreated(Blob blob) throws IOException {
        File directory = new File(blob.getLocalPath()).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Can't create destination directory");
        }
    }

    private void saveDownloadId(long downloadId) {
        // The set returned by getStringSet is copied before adding, since Android forbids
        // modifying that instance. The new set is written back with apply, which saves
        // asynchronously.
        Set<String> downloads = new HashSet<String>(sharedPreferences.getStringSet(STARTED_BLOB_DOWNLOADS, Collections.<String>emptySet()));
        downloads.add(String.valueOf(downloadId));
        sharedPreferences.edit().putStringSet(STARTED_BLOB_DOWNLOADS, downloads).apply();
    }

    /**
     * @return {@code true} if there are active blob downloads; any pending, running or paused download is treated as active.
     */
    public boolean hasActiveDownloads() {
        Set<String> downloads = new HashSet<String>(sharedPreferences.getStringSet(STARTED_BLOB_DOWNLOADS, Collections.<String>emptySet()));
        if (downloads.isEmpty()) {
            return false;
        }
        long[] ids = new long[downloads.size()];
        int i = 0;
        for (String download : downloads) {
            // saveDownloadId stored the IDs as decimal strings.
            ids[i] = Long.parseLong(download);
            i++;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(ids);
        // The status flags are OR'd, so a download in any of the three states matches. The cursor
        // is closed in the finally block even when the check throws.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(query);
        try {
            return CursorUtil.hasElements(cursor);
        } finally {
            CursorUtil.closeQuietly(cursor);
        }
    }


    /**
     * Collects the language detector blob plus the OCR and classifier blobs for each language,
     * without filtering out blobs already on disk, which fetch skips. On an IOException the error
     * is logged and the blobs gathered up to that point are returned.
     */
    public HashSet<Blob> blobsToDownload(Collection<Language> languages) {
        HashSet<Blob> toFetch = new HashSet<Blob>();
        try {
            toFetch.addAll(blobFactory.languageDetectorBlobs());
            for (Language language : languages) {
                toFetch.addAll(blobFactory.ocrLanguageBlobs(language));
                toFetch.addAll(blobFactory.documentClassifierBlobs(language));
            }
        } catch (IOException e) {
            logger.logException(e);
        }
        return toFetch;
    }

}
