/*
 * Checks the SDK's bookkeeping of data files, called blobs. After an initializer sets the remote
 * locations for OCR data and the language classifier, the factory lists the blobs per language.
 * The manager then fetches data files, starts downloads and reports which OCR languages are
 * complete on disk. The second test builds the component without those locations and expects
 * IOException or empty lists.
 */
package net.syvodor.snap.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.GalleroSDKInitializer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import net.syvodor.snap.entity.Blob;
import net.syvodor.snap.entity.Language;
import net.syvodor.snap.injection.SdkComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlobManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void fetchesListsAndChecksTheDataFiles() throws Exception {
    // The initializer must run before the component is taken from GalleroSDK, so the factory sees
    // the OCR and classifier locations.
    new GalleroSDKInitializer().ocrBlobsPath(app, "https://localhost/ocr")
      .languageClassifierBlobPath(app, "https://localhost/bin/languageClassifier2.bin").initialize(app);
    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    BlobFactory factory = component.blobFactory();
    BlobManager manager = component.blobManger();

    Collection<Blob> english = factory.ocrLanguageBlobs(Language.ENG);
    // English needs three blobs; one of them is eng.traineddata in the OCR directory, with its
    // remote path under the OCR base.
    assertEquals(3, english.size());
    assertTrue(english.contains(new Blob(new File(manager.getOCRBlobsDirectory(), "eng.traineddata").getPath(),
      "https://localhost/ocr/eng.traineddata")));
    assertEquals(16, factory.ocrLanguageBlobs(Language.ARA).size());
    assertEquals("https://localhost/ocr/deu/natalie.bin",
      factory.documentClassifierBlobs(Language.DEU).iterator().next().getRemotePath());
    // DEU has a document classifier blob and FRA none, so the number of blobs can differ from
    // language to language.
    assertTrue(factory.documentClassifierBlobs(Language.FRA).isEmpty());
    // Asking for DEU alone lists five blobs to download.
    assertEquals(5, manager.blobsToDownload(Collections.singleton(Language.DEU)).size());

    // These two fetches return -1 instead of a download id, and the data files exist afterwards.
    assertEquals(-1, manager.fetch(factory.mrzTraineddataBlob(), false));
    assertTrue(manager.getMRZTraineddataFile().length() > 0);
    assertEquals(-1, manager.fetch(factory.bankDataBlob(), false));
    assertTrue(manager.getBanksDataFile().exists());

    assertFalse(manager.hasActiveDownloads());
    for (Blob blob : english) {
      long id = manager.fetch(blob, true);
      // Compares two booleans: a fetch with true returns an id of 0 or more exactly when the
      // remote path starts with https:.
      assertEquals(blob.getRemotePath().startsWith("https:"), id >= 0);
    }
    assertTrue(manager.hasActiveDownloads());
    // Downloads that were only started do not make a language available; its files must exist
    // locally.
    assertEquals(EnumSet.noneOf(Language.class), manager.getAllLanguagesWithAvailableOcrBlobs());
    for (Blob blob : english) {
      new File(blob.getLocalPath()).createNewFile();
    }
    // A single Arabic file does not make ARA available, while creating all three English files
    // does make ENG available.
    new File(manager.getOCRBlobsDirectory(), "ara.cube.lm").createNewFile();
    assertEquals(EnumSet.of(Language.ENG), manager.getAllLanguagesWithAvailableOcrBlobs());
  }

  @Test
  public void withoutBlobLocationsNoDownloadIsListed() throws Exception {
    // No initializer runs here: listing OCR blobs and getting the bank data file both throw
    // IOException, while blobsToDownload just returns an empty list.
    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    assertThrows(IOException.class, () -> component.blobFactory().ocrLanguageBlobs(Language.ENG));
    assertTrue(component.blobManger().blobsToDownload(Collections.singleton(Language.ENG)).isEmpty());
    assertThrows(IOException.class, () -> component.blobManger().getBanksDataFile());
  }
}
