/*
 * Maps a page id to fixed file paths under the app's internal files directory, with one subfolder
 * per page. Each method only builds a File object and does not create anything on disk.
 */
package io.gallero.sdk.persistence

import android.app.Application
import java.io.File
import javax.inject.Inject

/**
 * Keeps the pages in the app's internal files folder.
 */
class InternalPageStorage @Inject constructor(application: Application) : PageStorage {

    /**
     * Example: page "p1" gets its document image at filesDir/gallero/pages/p1/document.
     */
    private val pagesDir = File(application.filesDir, "gallero/pages")

    /**
     * All the other paths are built on top of this folder, so deleting it removes every file
     * belonging to the page.
     */
    override fun getPageDir(pageId: String) = File(pagesDir, pageId)
    override fun getOriginalImage(pageId: String) = File(getPageDir(pageId), "original")
    override fun getOriginalImagePreview(pageId: String) = File(getPageDir(pageId), "original_preview")
    override fun getDocumentImage(pageId: String) = File(getPageDir(pageId), "document")
    override fun getUnfilteredDocumentImage(pageId: String) = File(getPageDir(pageId), "unfiltered_document")
    override fun getDocumentImagePreview(pageId: String) = File(getPageDir(pageId), "document_preview")
    override fun getUnfilteredDocumentImagePreview(pageId: String) = File(getPageDir(pageId), "unfiltered_document_preview")
}
