package io.gallero.sdk

import android.app.Application
import android.preference.PreferenceManager
import android.util.Log

import io.gallero.sap.SapManager
import io.gallero.sdk.barcode.GalleroBarcodeDetector
import io.gallero.sdk.persistence.PageStorageRegistry
import io.gallero.sdk.persistence.PageStorageSettings

import net.syvodor.snap.b.c as SapSingleton
import net.syvodor.snap.injection.Injection
import net.syvodor.snap.persistence.cleanup.UnreferencedSourcesProvider
import net.syvodor.snap.process.draft.DocumentDraftExtractor
import net.syvodor.snap.util.log.DebugLog
import net.syvodor.snap.util.log.Logger
import net.syvodor.snap.util.log.LoggerProvider
import net.syvodor.snap.util.log.StubLogger

/**
 * Builder class used to initialize GalleroSDK.
 */
class GalleroSDKInitializer {

    protected var useLog = false
    protected var logger: Logger? = null

    /**
     * Enables SDK logs.
     *
     * @param useLog enables SDK logs, {@link StubLogger} is used otherwise.
     */
    fun withLogging(useLog: Boolean): GalleroSDKInitializer {
        // The warning is emitted on every call with true, regardless of build type.
        if (useLog) {
            Log.w("Gallero SDK", "Logging enabled in non-debug build, consider switching it off")
        }
        this.useLog = useLog
        // Disabling installs a StubLogger as the explicit logger; a later withLogging(true) takes
        // that StubLogger away again, so the flag decides.
        if (!useLog) {
            logger = StubLogger()
        } else if (logger is StubLogger) {
            logger = null
        }
        return this
    }

    /**
     * Sets the given license key as default.
     *
     * @param license
     * @returns {GalleroSDKInitializer}
     */
    fun license(application: Application, license: String): GalleroSDKInitializer {
        // Stored with apply(), so the write is asynchronous; the key is persisted across launches,
        // not held by this builder.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("GALLERO_SDK_LICENSE_KEY", license).apply()
        return this
    }

    /**
     * Sets the given OCR blobs storage path to SharedPreferences.
     *
     * @param ocrBlobsPath your custom storage folder path used to store OCR blob files.
     * @returns {GalleroSDKInitializer}
     */
    fun ocrBlobsPath(application: Application, ocrBlobsPath: String): GalleroSDKInitializer {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("GALLERO_SDK_OCR_BLOBS_PATH", ocrBlobsPath).apply()
        return this
    }

    /**
     * Sets the given Language Classifier blob path to SharedPreferences.
     *
     * @param languageClassifierBlobPath full path to the Language Classifier blob file.
     * @returns {GalleroSDKInitializer}
     */
    fun languageClassifierBlobPath(application: Application, languageClassifierBlobPath: String): GalleroSDKInitializer {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("GALLERO_SDK_LANGUAGE_CLASSIFIER_BLOB_PATH", languageClassifierBlobPath).apply()
        return this
    }

    fun initialize(application: Application) {
        // A logger set via logger() always wins; otherwise withLogging decides between DebugLog
        // and StubLogger. The logger is installed first so the license message below is written
        // through it.
        LoggerProvider.setLogger(logger
                ?: (if (useLog)
                    DebugLog(application)
                else
                    StubLogger()))


        // The singleton must be set up with the application before the no-argument accessor on the
        // next line is used.
        SapSingleton.a(application)
        val sapManager: SapManager = SapSingleton.a()
        val licenseActive =  sapManager.isLicenseActive
        val strValue = "GalleroSDK license is " + if (licenseActive) "valid." else "not valid or expired."
        LoggerProvider.getLogger().i("GalleroSDKInitializer", strValue)
        // Set even when the license is not active; isInitialized reports that this ran, not that
        // the license is valid.
        initialized = true
    }

    /**
     * Sets a custom [DocumentDraftExtractor].
     *
     * @param extractor custom draft extractor.
     * @returns {GalleroSDKInitializer}
     */
    fun documentDraftExtractor(extractor: DocumentDraftExtractor): GalleroSDKInitializer {
        // Writes a process-wide static, so it affects all later users, not only this builder
        // instance.
        Injection.documentDraftExtractor = extractor
        return this
    }

    /**
     * Sets a custom [UnreferencedSourcesProvider].
     *
     * @param provider custom provider that provides unreferenced documents or sources in advance.
     * @returns {GalleroSDKInitializer}
     */
    fun unreferencedSourcesProvider(provider: UnreferencedSourcesProvider): GalleroSDKInitializer {
        Injection.unreferencedSourcesProvider = provider
        return this
    }

    /**
     * Sets a custom [Logger].
     * If not set, by default it is [DebugLog] or [StubLogger] depending on [this.withLogging(boolean)] value
     *
     * @param logger custom logger.
     * @returns {GalleroSDKInitializer}
     */
    fun logger(logger: Logger): GalleroSDKInitializer {
        this.logger = logger
        return this
    }

    fun useBarcodeDetector(barcodeDetector: GalleroBarcodeDetector.BarcodeDetectorType): GalleroSDKInitializer {
        Injection.barcodeDetectorType = barcodeDetector
        return this
    }

    fun usePageStorageSettings(pageStorageSettings: PageStorageSettings): GalleroSDKInitializer {
        // Settings go straight into a shared registry at call time, before initialize runs.
        PageStorageRegistry.INSTANCE.setSettings(pageStorageSettings)
        return this
    }

    companion object {

        /**
         * Shared by all instances in the process, and never reset to false.
         */
        private var initialized = false

        @JvmStatic fun isInitialized(): Boolean {
            return GalleroSDKInitializer.initialized
        }
    }
}
