/*
 * Robolectric tests that run the SDK's document pipeline end to end on synthetic snapped pictures.
 * Before each test the SDK is initialized and its component taken; snap stores a picture as a
 * draft page, the component's extractor turns a SnappingDraft into DocumentDrafts, and process
 * turns one draft into a stored file while the processor's callback collects each finished
 * Document in a shared list. The first test checks the PDF's structure and page orientation, the
 * thumbnail, page folder removal, the single-page JPEG setting and a multi-document extractor. The
 * second test checks composer argument rules and unique file naming.
 */
package net.syvodor.snap.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.GalleroSDKInitializer;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.persistence.DraftPagesRepository;
import io.gallero.sdk.persistence.PageStorageProcessor;
import io.gallero.sdk.persistence.PageStorageSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.entity.SnappingDraft;
import net.syvodor.snap.injection.SdkComponent;
import net.syvodor.snap.injection.Injection;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.process.compose.JpegComposer;
import net.syvodor.snap.process.compose.SimpleComposer;
import net.syvodor.snap.process.draft.MultipleDocumentsDraftExtractor;
import net.syvodor.snap.process.util.DocumentDraft;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentProcessorTest {
  /**
   * Robolectric's application, on which the SDK, the document store and the default shared
   * preferences are all built.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private SdkComponent component;
  /**
   * Filled by the callback that process hands to the processor; JUnit makes a new test instance
   * per test method, so each test starts with an empty list.
   */
  private final List<Document> processed = new ArrayList<>();

  @Before
  public void initialize() {
    // Runs before each test, so every test gets a freshly initialized SDK with default page
    // storage settings before its component is read.
    new GalleroSDKInitializer().usePageStorageSettings(new PageStorageSettings.Builder().build()).initialize(app);
    component = new GalleroSDK(app).getSdkComponent();
  }

  /** A snapped page whose 360x270 document is to be turned by the given degrees. */
  private Page snap(Page.RotationType rotation) throws IOException {
    // The corners (20,15), (380,15), (380,285) and (20,285) frame a 360x270 document inside a
    // 400x300 picture; the picture is added as a taken JPEG and only its page id is kept.
    String id = new DraftPagesRepository(new PageStorageProcessor(component.providePageStorage(),
      component.providePageStorageSettings()))
      .addTakenPicture(Pictures.jpeg(Pictures.document(400, 300, 20, 15, 380, 15, 380, 285, 20, 285)), 0, 1f)
      .getPageId();
    return new Page(id, rotation);
  }

  private DocumentProcessingResult process(DocumentDraft draft) throws IOException {
    // Builds a new processor on every call, with a callback that appends each finished Document to
    // processed in order.
    return component.documentProcessor(processed::add).processDocument(draft);
  }

  @Test
  public void turnsSnappingDraftsIntoStoredDocuments() throws Exception {
    Page first = snap(Page.RotationType.ROTATION_0);
    Page second = snap(Page.RotationType.ROTATION_90);
    // The default extractor is expected to put both pages into a single draft.
    DocumentDraft[] drafts = component.documentDraftExtractor().extract(new SnappingDraft("Scan", Arrays.asList(first, second)));
    assertEquals(1, drafts.length);
    DocumentProcessingResult result = process(drafts[0]);

    assertEquals("Scan.pdf", result.getDocumentFile().getName());
    // ISO-8859-1 maps every byte to one char, so the embedded binary JPEG data cannot break the
    // text search for PDF keywords.
    String pdf = new String(Files.readAllBytes(result.getDocumentFile().toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-1.4"));
    assertTrue(pdf.contains("/Count 2"));
    // MediaBox entries appear in page order, so the first match belongs to the first page.
    Matcher boxes = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(pdf);
    assertTrue(boxes.find());
    // The unturned 360x270 document must give a page wider than tall.
    assertTrue("landscape", Integer.parseInt(boxes.group(1)) > Integer.parseInt(boxes.group(2)));
    assertTrue(boxes.find());
    // The second page, turned by 90 degrees, must come out taller than wide.
    assertTrue("portrait", Integer.parseInt(boxes.group(1)) < Integer.parseInt(boxes.group(2)));
    assertTrue(new DocumentStoreStrategy(app).getThumbnailFile(result.getDocument().getId()).exists());
    // The callback must have received exactly this one document.
    assertEquals(Arrays.asList(result.getDocument()), processed);
    // Processing is expected to remove the folders of the pages it consumed.
    assertFalse(component.providePageStorage().getPageDir(first.getId()).exists());
    assertFalse(component.providePageStorage().getPageDir(second.getId()).exists());

    // commit writes synchronously, so the setting is in effect for the next processing, where a
    // single-page draft is expected to be saved as a JPEG.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SAVE_SINGLE_AS_JPEG", true).commit();
    result = process(component.documentDraftExtractor()
      .extract(new SnappingDraft("Scan", Arrays.asList(snap(Page.RotationType.ROTATION_90))))[0]);
    Bitmap jpeg = BitmapFactory.decodeFile(result.getDocumentFile().getPath());
    assertEquals("Scan.jpg", result.getDocumentFile().getName());
    // The 360x270 document turned by 90 degrees gives 270x360; the delta of 3 pixels allows for
    // cropping and scaling.
    assertEquals(270, jpeg.getWidth(), 3);
    assertEquals(360, jpeg.getHeight(), 3);

    MultipleDocumentsDraftExtractor multiple = MultipleDocumentsDraftExtractor.forPdf();
    // Registering a custom extractor is expected to make the component return that very instance.
    new GalleroSDKInitializer().documentDraftExtractor(multiple);
    assertSame(multiple, component.documentDraftExtractor());
    // Resets the static field so the custom extractor does not carry over into other tests in the
    // same JVM.
    Injection.documentDraftExtractor = null;
    drafts = multiple.extract(new SnappingDraft("Each", Arrays.asList(first, second)));
    // The multiple-documents extractor is expected to make one draft per page, the second holding
    // only the second page.
    assertEquals(2, drafts.length);
    assertArrayEquals(new Page[] {second}, drafts[1].getPages());
  }

  @Test
  public void composersAndStoreKeepTheirRules() throws Exception {
    DocumentStoreStrategy documents = new DocumentStoreStrategy(app);
    PageStoreStrategy pages = new PageStoreStrategy(component.providePageStorage());
    Page page = snap(Page.RotationType.ROTATION_0);
    Document written = component.documentDraftExtractor().extract(new SnappingDraft("Scan", Arrays.asList(page)))[0].getDocument();
    written.setSize(100);
    // After its size is set to 100, SimpleComposer is expected to reject this document with an
    // IOException.
    assertThrows(IOException.class, () ->
      new SimpleComposer(documents, pages, new PDFProcessor(documents)).composeDocument(written, page));
    // JpegComposer must refuse more than one page, even the same page twice, with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new JpegComposer(documents, pages).composeDocument(written, page, page));

    process(new DocumentDraft(component.documentDraftExtractor()
      .extract(new SnappingDraft("Scan", Arrays.asList(page)))[0].getDocument(), page));
    // Scan.pdf now exists in the store, so the unique name gets the suffix " (2)".
    assertEquals("Scan (2).pdf", documents.getUniqueName("Scan.pdf"));
    // No Scan.jpg was stored in this test, so the name comes back unchanged.
    assertEquals("Scan.jpg", documents.getUniqueName("Scan.jpg"));
  }
}
