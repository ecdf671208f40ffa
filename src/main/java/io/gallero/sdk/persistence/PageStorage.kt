package io.gallero.sdk.persistence

import java.io.File

/**
 * Where the files of a page live: one folder per page.
 */
interface PageStorage {
    /**
     * Every other file of a page sits inside this folder.
     */
    fun getPageDir(pageId: String): File
    fun getOriginalImage(pageId: String): File
    fun getOriginalImagePreview(pageId: String): File
    fun getDocumentImage(pageId: String): File
    fun getUnfilteredDocumentImage(pageId: String): File
    fun getDocumentImagePreview(pageId: String): File
    fun getUnfilteredDocumentImagePreview(pageId: String): File
}
