/*
 * Builds the collections of Blob descriptors each SDK feature needs, each pairing a local path
 * under a directory from BlobStoreStrategy with a remote location. Remote locations are URIs from
 * RemoteStorage for downloadable data, or a bare file name for data bundled as an asset, which
 * BlobManager.fetch copies instead of downloading. Nothing is read or downloaded here, and the
 * IOExceptions come from the strategy and storage calls.
 */
package net.syvodor.snap.blob;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import net.syvodor.snap.entity.Blob;
import net.syvodor.snap.entity.Language;
import net.syvodor.snap.intelligence.DocumentClassifier;
import net.syvodor.snap.persistence.BlobStoreStrategy;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for retrieving the required {@link Blob} {@link Collection}s.
 */
public class BlobFactory {

    /**
     * Extra files fetched for Arabic OCR, each resolved through RemoteStorage. The list includes
     * ara.traineddata, which ocrLanguageBlobs also adds for ARA.
     */
    private static final String[] OCR_ARABIC = {"ara.cube.bigrams", "ara.cube.fold", "ara.cube.lm",
            "ara.cube.nn", "ara.cube.params", "ara.cube.size", "ara.cube.word-freq",
            "ara.traineddata", "eng.cube.params", "fra.cube.params", "hin.cube.params",
            "ita.cube.params", "rus.cube.params", "spa.cube.params"};
    private static final String MRZ_TRAINEDDATA_FILENAME = "ocrb.traineddata";
    private static final String BANKS_DATA_FILENAME = "banks.csv";
    private static final String NATALIE_BIN = "natalie.bin";
    private static final String LANGUAGE_CLASSIFIER_BIN = "languageClassifier2.bin";
    private static final String PDF_FONT = "pdf.ttf";
    private static final String OSD = "osd.traineddata";

    /**
     * Collaborators are injected and only read, and the factory holds no other state.
     */
    private final BlobStoreStrategy blobStoreStrategy;
    private final RemoteStorage remoteStorage;
    private final DocumentClassifier documentClassifier;

    @Inject
    public BlobFactory(BlobStoreStrategy blobStoreStrategy,
                       RemoteStorage remoteStorage,
                       DocumentClassifier documentClassifier) {
        this.blobStoreStrategy = blobStoreStrategy;
        this.remoteStorage = remoteStorage;
        this.documentClassifier = documentClassifier;
    }

    /**
     * @param language OCR language
     * @return OCR blobs for {@code language}
     * @throws IOException
     */
    @NotNull
    public Collection<Blob> ocrLanguageBlobs(Language language) throws IOException {
        Set<Blob> result = new HashSet<Blob>();

        File ocrDataDirectory = blobStoreStrategy.getOCRDataDirectory();
        // The data file name is the language's ISO code plus .traineddata, for example
        // eng.traineddata for code eng, and the same name keys its remote URI.
        String ocrDataFileName = language.getIsoCode() + ".traineddata";
        result.add(new Blob(new File(ocrDataDirectory, ocrDataFileName).getPath(),
                remoteStorage.blobUri(ocrDataFileName).toString()));
        result.add(new Blob(new File(ocrDataDirectory, OSD).getPath(),
                remoteStorage.blobUri(OSD).toString()));
        // The PDF font's remote path is just its file name, with no scheme, so BlobManager.fetch
        // copies it from the assets instead of downloading it.
        result.add(new Blob(new File(ocrDataDirectory, PDF_FONT).getPath(), PDF_FONT));

        result.addAll(ocrLanguageSpecificBlobs(language));
        return result;
    }

    private Collection<? extends Blob> ocrLanguageSpecificBlobs(Language language) throws IOException {
        Collection<? extends Blob> result;
        // Only Arabic has extra OCR files, and every other language gets an empty set.
        if (language == Language.ARA) {
            result = ocrBlobsArabic();
        } else {
            result = Collections.emptySet();
        }

        return result;
    }

    private Collection<? extends Blob> ocrBlobsArabic() throws IOException {
        Set<Blob> result = new HashSet<Blob>();

        File ocrDataDirectory = blobStoreStrategy.getOCRDataDirectory();
        for (String fileName : OCR_ARABIC) {
            result.add(new Blob(new File(ocrDataDirectory, fileName).getPath(),
                    remoteStorage.blobUri(fileName).toString()));
        }
        return result;
    }

    /**
     * @return Language detector blobs collection
     * @throws IOException
     */
    @NotNull
    public Collection<Blob> languageDetectorBlobs() throws IOException {
        // A single blob whose remote location comes from remoteStorage.languageClassifierUri().
        File binariesDirectory = blobStoreStrategy.getBinariesDirectory();

        // Arrays.asList gives a fixed-size list, so callers can't add to it.
        return Arrays.asList(
                new Blob(
                        new File(binariesDirectory, LANGUAGE_CLASSIFIER_BIN).getPath(),
                        remoteStorage.languageClassifierUri().toString())
        );
    }

    /**
     * @param language document language
     * @return Document classifier blobs collection
     * @throws IOException
     */
    @NotNull
    public Collection<Blob> documentClassifierBlobs(Language language) throws IOException {
        Collection<Blob> result;

        // Unsupported languages get an empty list, so callers needn't check support before asking.
        if (!documentClassifier.isLanguageSupported(language)) {
            result = Collections.emptyList();
        } else {
            File documentClassifierDirectory = blobStoreStrategy.getDocumentClassifierDirectory();

            // The local path nests a per-language directory,
            // documentClassifierDirectory/<iso>/natalie.bin, and the remote URI uses the same two
            // segments.
            result = Arrays.asList(
                    new Blob(
                            FileUtils.getFile(documentClassifierDirectory, language.getIsoCode(), NATALIE_BIN).getPath(),
                            remoteStorage.blobUri(language.getIsoCode(), NATALIE_BIN).toString())
            );
        }
        return result;
    }

    /**
     * @return Bank data blob
     * @throws IOException
     */
    @NotNull
    public Blob bankDataBlob() throws IOException {
        // Like the PDF font, the bank data and the MRZ data below use a bare file name as the
        // remote path, so fetch copies them from the assets.
        File banksDataFile = blobStoreStrategy.getBanksDataFile();
        return new Blob(banksDataFile.getPath(), BANKS_DATA_FILENAME);
    }

    /**
     * @return MRZ traineddata blob
     * @throws IOException
     */
    @NotNull
    public Blob mrzTraineddataBlob() throws IOException {
        File mrzTraindataFile = blobStoreStrategy.getMRZTraindataFile();
        return new Blob(mrzTraindataFile.getPath(), MRZ_TRAINEDDATA_FILENAME);
    }
}
