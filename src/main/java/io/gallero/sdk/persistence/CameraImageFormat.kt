/*
 * Lists two image encodings, JPG and PNG.
 */
package io.gallero.sdk.persistence

enum class CameraImageFormat {
    JPG, PNG
}
