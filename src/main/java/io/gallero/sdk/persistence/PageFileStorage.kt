/*
 * Translates a page id and an image type into files from PageStorage and hands the actual encoding
 * to PageStorageProcessor. Writing a full image also regenerates that type's preview. Filtered
 * previews sit next to them, one file per filter, all sharing a name prefix.
 */
package io.gallero.sdk.persistence

import android.graphics.Bitmap
import android.net.Uri
import io.gallero.sdk.process.ImageFilterType
import java.io.File

/**
 * Reads and writes the images of pages by type, in the files of the page storage; each image
 * written gets a fresh preview.
 */
class PageFileStorage(private val pageStorage: PageStorage, private val processor: PageStorageProcessor) {

    enum class PageFileType {
        ORIGINAL, DOCUMENT, UNFILTERED_DOCUMENT
    }

    fun getImageURI(pageId: String, type: PageFileType): Uri = Uri.fromFile(imageFile(pageId, type))

    /**
     * The full image is saved before its preview. If the save throws, no preview is regenerated.
     */
    fun setImageForId(bitmap: Bitmap, pageId: String, type: PageFileType) {
        processor.saveBitmapTo(imageFile(pageId, type), bitmap)
        processor.createPreviewTo(previewFile(pageId, type), bitmap)
    }

    /**
     * Example: a filter named "gray" goes to filtered_preview_gray inside the page folder. The
     * returned bitmap is whatever createPreviewTo produced.
     */
    fun generateAndSetFilteredPreviewForId(bitmap: Bitmap, pageId: String, filter: ImageFilterType): Bitmap =
            processor.createPreviewTo(File(pageStorage.getPageDir(pageId), FILTERED_PREVIEW + filter.filterName), bitmap)

    fun removeFilteredPreviewImages(pageId: String) {
        // Deletes every filtered preview at once by matching the shared prefix. If the page folder
        // is missing, listFiles returns null and nothing happens.
        pageStorage.getPageDir(pageId).listFiles { _, name -> name.startsWith(FILTERED_PREVIEW) }?.forEach { it.delete() }
    }

    /**
     * Exhaustive over PageFileType, so adding a new type will not compile until it is mapped here
     * and in previewFile.
     */
    private fun imageFile(pageId: String, type: PageFileType) = when (type) {
        PageFileType.ORIGINAL -> pageStorage.getOriginalImage(pageId)
        PageFileType.DOCUMENT -> pageStorage.getDocumentImage(pageId)
        PageFileType.UNFILTERED_DOCUMENT -> pageStorage.getUnfilteredDocumentImage(pageId)
    }

    private fun previewFile(pageId: String, type: PageFileType) = when (type) {
        PageFileType.ORIGINAL -> pageStorage.getOriginalImagePreview(pageId)
        PageFileType.DOCUMENT -> pageStorage.getDocumentImagePreview(pageId)
        PageFileType.UNFILTERED_DOCUMENT -> pageStorage.getUnfilteredDocumentImagePreview(pageId)
    }

    private companion object {
        const val FILTERED_PREVIEW = "filtered_preview_"
    }
}
