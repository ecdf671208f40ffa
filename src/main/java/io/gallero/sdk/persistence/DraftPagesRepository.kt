package io.gallero.sdk.persistence

/**
 * Imports the pictures taken while snapping as pages, each with its document detected and
 * cropped.
 */
class DraftPagesRepository(private val pageStorageProcessor: PageStorageProcessor) {

    /**
     * createDocument is true, so each picture is stored with its document detected and cropped,
     * not as a bare original.
     */
    fun addTakenPicture(image: ByteArray, imageOrientation: Int, imageScale: Float): Page =
            pageStorageProcessor.createPage(image, PageStorageProcessor.Configuration(
                    createDocument = true, imageScale = imageScale, imageOrientation = imageOrientation))
}
