/*
 * Turns a captured image, given as encoded bytes or a decoded bitmap, into a stored page.
 * createPage allocates a random page id and directory, rotates and then scales the image, and
 * writes the original. Depending on Configuration, it also writes a downscaled preview and runs
 * contour detection to write a cropped document image with its own preview. Every write goes
 * through saveBitmapTo, which encodes with the format and quality from PageStorageSettings, while
 * PageStorage supplies each target path for the page id. The returned Page carries the id, the
 * polygon used for cropping and the detection status.
 */
package io.gallero.sdk.persistence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import io.gallero.sdk.process.ImageFilterType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import kotlin.math.max
import net.syvodor.snap.lib.detector.ContourDetector
import net.syvodor.snap.lib.detector.DetectionResult
import net.syvodor.snap.util.log.Logger
import net.syvodor.snap.util.log.LoggerProvider
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

/**
 * Imports a new taken image into the local storage and produces a page with a detected or default polygon.
 */
class PageStorageProcessor @Inject constructor(
        private val pageStorage: PageStorage,
        private val pageStorageSettings: PageStorageSettings
) {

    private val logger: Logger = LoggerProvider.getLogger()

    /**
     * Per-import options; imageOrientation is in degrees and only positive values rotate, while
     * imageScale multiplies both sides of the already rotated image.
     */
    data class Configuration(
            val createPreview: Boolean = true,
            val createDocument: Boolean = false,
            val imageScale: Float = 1f,
            val imageOrientation: Int = 0
    ){
        companion object {
            /**
             * Builds a new instance on each call: preview on, document off, scale 1 and no
             * rotation.
             */
            fun DEFAULT(): Configuration {
                return Configuration()
            }
        }
    }

    /**
     * Decodes the encoded bytes and delegates to the bitmap overload, where all the import work
     * happens.
     */
    internal fun createPage(srcImage: ByteArray, configuration: Configuration): Page {
        val options = BitmapFactory.Options()
        val originalBitmap = BitmapFactory.decodeByteArray(srcImage, 0, srcImage.size, options)
        return createPage(originalBitmap, configuration)
    }

    /**
     * The steps run in a fixed order: the page directory must exist before any save, and rotation
     * comes before scaling, so the original and every derived image use the rotated, scaled
     * bitmap.
     */
    internal fun createPage(srcImage: Bitmap, configuration: Configuration): Page {
        var bitmap = srcImage

        // New Page ID
        val pageId = UUID.randomUUID().toString()
        // Make Page Directory
        FileUtils.forceMkdir(pageStorage.getPageDir(pageId))

        // Original Image
        // rotate
        if (configuration.imageOrientation > 0) {
            val matrix = Matrix()
            // Rotates about the centre; createBitmap with this matrix sizes the result to the
            // rotated bounds, so 90 degrees on a 4000x3000 image yields 3000x4000.
            matrix.setRotate(configuration.imageOrientation.toFloat(), bitmap.width / 2.toFloat(), bitmap.height / 2.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        }

        // scale
        if(configuration.imageScale != 1.0f){
            // New sizes are truncated toward zero: a scale of 0.5 on 3000x4000 gives 1500x2000.
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * configuration.imageScale).toInt(), (bitmap.height * configuration.imageScale).toInt(), false)
        }

        saveBitmapTo(pageStorage.getOriginalImage(pageId), bitmap)

        // Original Image - Preview
        if(configuration.createPreview){
            // Fits the longer side to previewTargetMax: with 600 and a 1500x2000 image the ratio
            // is 0.3, giving 450x600, and an image smaller than the target is enlarged by a ratio
            // above 1.
            val previewRatio = pageStorageSettings.previewTargetMax.toDouble() / max(bitmap.height, bitmap.width)
            val bitmapPreview = Bitmap.createScaledBitmap(bitmap, (bitmap.width * previewRatio).toInt(), (bitmap.height * previewRatio).toInt(), false)
            val originalImagePreview = pageStorage.getOriginalImagePreview(pageId)
            saveBitmapTo(originalImagePreview, bitmapPreview)
        }

        // Dynamic Polygon Detection
        // Document Image - Full
        var polygon: List<PointF> = PolygonHelper.getFulPolygon()
        // Without document creation the page keeps the full unit-square polygon and this status.
        var resultStatus = DetectionResult.ERROR_NOTHING_DETECTED
        if (configuration.createDocument) {
            val contourDetector = ContourDetector()
            resultStatus = contourDetector.detect(bitmap)
            // The detector's polygon replaces the full one and drives the crop, so the Page
            // reports the same polygon that produced the document image.
            polygon = contourDetector.polygonF
            val croppedBitmap = contourDetector.processImageF(bitmap, polygon, ImageFilterType.NONE.code)
            val targetDocumentImage: File = pageStorage.getDocumentImage(pageId)
            // The same cropped image is written to both the document and the unfiltered document
            // paths, and the previews below are written the same way.
            saveBitmapTo(targetDocumentImage, croppedBitmap)
            saveBitmapTo(pageStorage.getUnfilteredDocumentImage(pageId), croppedBitmap)

            // Document Image - Preview
            if(configuration.createPreview) {
                val previewRatio2 = pageStorageSettings.previewTargetMax.toDouble() / max(croppedBitmap.height, croppedBitmap.width)
                val documentBitmapPreview = Bitmap.createScaledBitmap(croppedBitmap, (croppedBitmap.width * previewRatio2).toInt(), (croppedBitmap.height * previewRatio2).toInt(), false)
                val targetDocumentImagePreview: File = pageStorage.getDocumentImagePreview(pageId)
                saveBitmapTo(targetDocumentImagePreview, documentBitmapPreview)
                saveBitmapTo(pageStorage.getUnfilteredDocumentImagePreview(pageId), documentBitmapPreview)
            }
        }

        return Page(pageId, polygon, resultStatus)
    }

    fun saveBitmapTo(file: File, bitmap: ByteArray) {
        val options = BitmapFactory.Options()
        val originalBitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.size, options)
        saveBitmapTo(file, originalBitmap)
    }

    /**
     * Encodes with the configured format and quality; an IOException is logged and rethrown, and
     * the stream is closed in every case.
     */
    fun saveBitmapTo(file: File, bitmap: Bitmap) {
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(file)
            val compressionType: Bitmap.CompressFormat =
                when (pageStorageSettings.imageFormat) {
                    CameraImageFormat.JPG -> Bitmap.CompressFormat.JPEG
                    CameraImageFormat.PNG -> Bitmap.CompressFormat.PNG
                }
            bitmap.compress(compressionType, pageStorageSettings.imageQuality, fileOutputStream)
        } catch (e: IOException) {
            // Write failures are logged and passed on to the caller.
            logger.logException(e)
            throw e
        } finally {
            IOUtils.closeQuietly(fileOutputStream)
        }
    }

    /**
     * Decodes the bytes, fits the longer side to previewTargetMax as createPage does, then saves
     * the scaled bitmap and returns it.
     */
    fun createPreviewTo(previewFile: File, image: ByteArray): Bitmap {
        // Create preview
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        val previewRatio: Double = pageStorageSettings.previewTargetMax.toDouble() / max(bitmap.height, bitmap.width)
        val bitmapPreview: Bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * previewRatio).toInt(), (bitmap.height * previewRatio).toInt(), false)
        saveBitmapTo(previewFile, bitmapPreview)
        return bitmapPreview
    }

    fun createPreviewTo(previewFile: File, bitmap: Bitmap): Bitmap {
        // Create preview
        val previewRatio: Double = pageStorageSettings.previewTargetMax.toDouble() / max(bitmap.height, bitmap.width)
        val bitmapPreview: Bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * previewRatio).toInt(), (bitmap.height * previewRatio).toInt(), false)
        saveBitmapTo(previewFile, bitmapPreview)
        return bitmapPreview
    }

}
