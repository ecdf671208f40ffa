/*
 * Holds the encoding and preview-size settings, built through Builder, whose defaults are quality
 * 80, JPG and a 600-pixel preview bound.
 */
package io.gallero.sdk.persistence

/**
 * imageQuality and imageFormat stay mutable after build, while previewTargetMax is fixed.
 */
class PageStorageSettings private constructor(
        var imageQuality: Int = 80,
        var imageFormat: CameraImageFormat = CameraImageFormat.JPG,
        val previewTargetMax: Int = 600
) {

    private constructor(builder: Builder) : this(
            builder.imageQuality,
            builder.imageFormat,
            builder.previewTargetMax
    )

    class Builder {
        internal var imageQuality: Int = 80
        internal var imageFormat: CameraImageFormat = CameraImageFormat.JPG
        internal var previewTargetMax: Int = 600

        fun imageQuality(imageQuality: Int): Builder {
            // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0; previewTargetMax gets no such
            // check.
            this.imageQuality = Math.min(Math.max(0, imageQuality), 100)
            return this
        }

        fun imageFormat(imageFormat: CameraImageFormat): Builder {
            this.imageFormat = imageFormat
            return this
        }

        fun previewTargetMax(previewTargetMax: Int): Builder {
            this.previewTargetMax = previewTargetMax
            return this
        }

        fun build(): PageStorageSettings {
            return PageStorageSettings(this)
        }
    }
}
