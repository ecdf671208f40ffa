package net.syvodor.snap.injection;

import io.gallero.sdk.barcode.GalleroBarcodeDetector;

import net.syvodor.snap.persistence.cleanup.UnreferencedSourcesProvider;
import net.syvodor.snap.process.draft.DocumentDraftExtractor;

/**
 * Process-wide choices made through GalleroSDKInitializer: the draft extractor, the unreferenced
 * sources provider and the barcode detector type; null where none was chosen.
 */
public final class Injection {

    /**
     * Plain static fields, read by ApplicationSdkComponent each time a service is built. Set them
     * before requesting the services that use them.
     */
    public static DocumentDraftExtractor documentDraftExtractor;
    public static UnreferencedSourcesProvider unreferencedSourcesProvider;
    public static GalleroBarcodeDetector.BarcodeDetectorType barcodeDetectorType;

    private Injection() {
    }
}
