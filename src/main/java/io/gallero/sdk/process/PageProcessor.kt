package io.gallero.sdk.process

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.provider.MediaStore
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PolygonHelper
import java.io.File
import java.io.IOException
import javax.inject.Inject
import net.syvodor.snap.lib.detector.ContourDetector

class PageProcessor
/**
 * Constructor for page processor.
 *
 * @param context the context
 *
 */
@Inject
constructor (private var context: Context, private val pageFileStorage: PageFileStorage) {

    /**
     * Applies filter to page.
     *
     * @param page   a page
     * @param filter a filter
     * @return a page with applied filter
     * @throws IOException page's image not accessible
     */
    @Throws(IOException::class)
    fun applyFilter(page: Page, filter: ImageFilterType): Page {
        // The filter is applied to the unfiltered document image, not the current DOCUMENT image,
        // so choosing a new filter replaces the old one rather than stacking on it.
        val file = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.UNFILTERED_DOCUMENT)
        // Checking the file first turns a missing image into an IOException before any bitmap is
        // loaded.
        if (!File(file.path).exists()) {
            throw IOException("Unfiltered document image does not exists for this page.")
        }
        val source = MediaStore.Images.Media.getBitmap(context.contentResolver, file)
        val detector = ContourDetector()
        val processedImage = detector.processImageF(source, emptyList<PointF>(), filter.code)
        pageFileStorage.setImageForId(processedImage, page.pageId,PageFileStorage.PageFileType.DOCUMENT)
        // Only the DOCUMENT image is rewritten. The polygon and detection status are carried over,
        // and the returned page records the new filter.
        return Page(page.pageId, page.polygon, page.detectionStatus, filter)
    }

    /**
     * Generate filtered preview image for given image filter
     *
     * @param page   a page
     * @param filter a filter
     * @return new filtered preview image
     * @throws IOException page's image not accessible
     */
    @Throws(IOException::class)
    fun generateFilteredPreview(page: Page, filter: ImageFilterType): Bitmap {
        val file = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.UNFILTERED_DOCUMENT)
        if (!File(file.path).exists()) {
            throw IOException("Unfiltered document image does not exists for this page.")
        }
        val source = MediaStore.Images.Media.getBitmap(context.contentResolver, file)
        val detector = ContourDetector()
        // The preview is built from the unfiltered document, so it matches what applyFilter would
        // produce for the same filter.
        val processedImage = detector.processImageAndRelease(source, emptyList(), filter.code)
        return pageFileStorage.generateAndSetFilteredPreviewForId(processedImage, page.pageId, filter)
    }

    /**
     * Detects document from page.
     *
     * @param page a page
     * @return a page with document on it
     * @throws IOException page's image not accessible
     */
    @Throws(IOException::class)
    fun detectDocument(page: Page): Page {

        val originalImageURI = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL)
        val originalImagePath = originalImageURI.path
        if (!File(originalImagePath).exists()) {
            throw IOException("Original image does not exists for this page.")
        }

        val originalBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, originalImageURI)
        val detector = ContourDetector()
        // detect must run before polygonF is read below, because both crops take their polygon
        // from this detector.
        val detectionStatus = detector.detect(originalBitmap)

        val documentImage = detector.processImageF(
                originalBitmap, detector.polygonF, page.filter.code)

        // With NONE the filtered crop is already unfiltered, so the same bitmap is stored twice
        // and the second processing pass is skipped.
        val unfilteredDocumentImage =
                if (page.filter != ImageFilterType.NONE) detector.processImageF(
                        originalBitmap, detector.polygonF, ImageFilterType.NONE.code)
                else documentImage

        // set images for new page
        pageFileStorage.setImageForId(documentImage, page.pageId,
                PageFileStorage.PageFileType.DOCUMENT)
        pageFileStorage.setImageForId(unfilteredDocumentImage, page.pageId,
                PageFileStorage.PageFileType.UNFILTERED_DOCUMENT)

        // explicitly remove stored filtered preview images
        pageFileStorage.removeFilteredPreviewImages(page.pageId)

        // create edited page
        return Page(page.pageId, detector.polygonF, detectionStatus, page.filter)
    }

    /**
     * Rotates the image of given page.
     *
     * @param page  the page
     * @param times defines to how many times 90 deg should the image be rotated
     * @return a rotated page
     */
    @Throws(IOException::class)
    fun rotate(page: Page, times: Int): Page {

        // Original image URI:
        val originalImageURI = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL)
        if (!File(originalImageURI.path).exists()) {
            throw IOException("Original image does not exists for this page.")
        }

        val rotationDegree = calculateRotationDegree(times)

        val originalSrcImage = MediaStore.Images.Media.getBitmap(context.contentResolver, originalImageURI)
        // save rotated original:
        rotateAndSavePageImage(originalSrcImage, rotationDegree, page.pageId, PageFileStorage.PageFileType.ORIGINAL)
        // Each source bitmap is recycled as soon as its rotated copy is saved, so at most one
        // full-size source is held at a time.
        originalSrcImage.recycle()

        // rotate document image:
        val documentImageURI = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.DOCUMENT)
        // Only the original image is required. Document images are rotated only if they exist, so
        // a page that was never cropped still rotates.
        if (File(documentImageURI.path).exists()) {
            val documentSrcImage = MediaStore.Images.Media.getBitmap(context.contentResolver, documentImageURI)
            // rotate and save document image:
            rotateAndSavePageImage(documentSrcImage, rotationDegree, page.pageId, PageFileStorage.PageFileType.DOCUMENT)
            documentSrcImage.recycle()
        }

        // rotate unfiltered document image:
        val unfilteredDocumentImageURI = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.UNFILTERED_DOCUMENT)
        if (File(unfilteredDocumentImageURI.path).exists()) {
            val unfilteredDocumentSrcImage = MediaStore.Images.Media.getBitmap(context.contentResolver, unfilteredDocumentImageURI)
            rotateAndSavePageImage(unfilteredDocumentSrcImage, rotationDegree, page.pageId, PageFileStorage.PageFileType.UNFILTERED_DOCUMENT)
            unfilteredDocumentSrcImage.recycle()
        }

        // Stored previews were made from the unrotated image, so they are dropped rather than left
        // out of step.
        pageFileStorage.removeFilteredPreviewImages(page.pageId)

        // rotate polygon along:
        val rotatedPolygon = when (page.polygon.isEmpty()) {
            // An empty polygon means no detected outline and has nothing to rotate, so it is kept
            // as it is.
            true -> page.polygon
            false -> PolygonHelper.rotatePolygon(page.polygon, rotationDegree)
        }

        return Page(page.pageId, rotatedPolygon, page.detectionStatus, page.filter)
    }

    /**
     * Cropping and rotating the image of given page.
     *
     * @param page      the page
     * @param times     defines to how many times 90 deg should the image be rotated
     * @param polygon   the new polygon for cropping image
     * @return a cropped and rotated page
     */
    @Throws(IOException::class)
    fun cropAndRotate(page: Page, times: Int, polygon: List<PointF>): Page {

        // Original image URI:
        val originalImageURI = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL)
        if (!File(originalImageURI.path).exists()) {
            throw IOException("Original image does not exists for this page.")
        }

        val rotationDegree = calculateRotationDegree(times)
        val originalSrcImage = MediaStore.Images.Media.getBitmap(context.contentResolver, originalImageURI)
        val detector = ContourDetector()

        // save rotated unfiltered document image:
        val croppedImage = detector.processImageF(originalSrcImage, polygon, ImageFilterType.NONE.code)
        // Both crops use the polygon in the unrotated original's coordinates. Cropping comes first
        // and rotation second, for example times = 1 crops first and then turns the result by -90
        // degrees.
        rotateAndSavePageImage(croppedImage, rotationDegree, page.pageId, PageFileStorage.PageFileType.UNFILTERED_DOCUMENT)
        croppedImage.recycle()

        // rotate document image:
        val documentImage = detector.processImageF(originalSrcImage, polygon, page.filter.code)
        rotateAndSavePageImage(documentImage, rotationDegree, page.pageId, PageFileStorage.PageFileType.DOCUMENT)
        documentImage.recycle()
        // The original is rotated last because both crops above still need the unrotated
        // originalSrcImage.
        rotateAndSavePageImage(originalSrcImage, rotationDegree, page.pageId, PageFileStorage.PageFileType.ORIGINAL)
        originalSrcImage.recycle()

        // explicitly remove stored filtered preview images
        pageFileStorage.removeFilteredPreviewImages(page.pageId)

        // calculate new polygon
        val rotatedPolygon = when (polygon.isEmpty()) {
            true -> polygon
            false -> PolygonHelper.rotatePolygon(polygon, rotationDegree)
        }

        return Page(page.pageId, rotatedPolygon, page.detectionStatus, page.filter)
    }

    private fun calculateRotationDegree(times: Int): Float {
        // The sign is negative, so times = 1 gives -90 degrees and times = 2 gives -180 degrees. A
        // value of 0, or any multiple of 4, leaves the image orientation unchanged.
        return (-1 * 90 * times).toFloat()
    }

    @Throws(IOException::class)
    private fun rotateAndSavePageImage(sourceBitmap: Bitmap, rotationDegree: Float, pageId: String, fileType: PageFileStorage.PageFileType) {
        val rotatedBitmap = rotateBitmap(sourceBitmap, rotationDegree)
        pageFileStorage.setImageForId(rotatedBitmap, pageId, fileType)
        rotatedBitmap.recycle()
    }

    private fun rotateBitmap(source: Bitmap, degree: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree)
        // With a rotation matrix, createBitmap returns a bitmap sized to the rotated bounds, so a
        // 90-degree turn swaps width and height. For example, 400x300 becomes 300x400.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, false)
    }
}
