package io.gallero.sdk.persistence

import android.graphics.PointF
import android.os.Parcelable
import io.gallero.sdk.process.ImageFilterType
import kotlinx.android.parcel.Parcelize
import net.syvodor.snap.lib.detector.DetectionResult

/**
 * A scanned page: its id in the page storage, the document outline (0..1 of the original image),
 * how it was detected and the filter of its document image.
 */
@Parcelize
data class Page(
        val pageId: String,
        val polygon: List<PointF>,
        val detectionStatus: DetectionResult,
        val filter: ImageFilterType = ImageFilterType.NONE
) : Parcelable
