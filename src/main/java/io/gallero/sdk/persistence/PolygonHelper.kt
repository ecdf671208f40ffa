/*
 * Provides polygons in normalised 0..1 image coordinates and maps their points around the centre
 * (0.5, 0.5) by an angle given in degrees.
 */
package io.gallero.sdk.persistence

import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin

class PolygonHelper {
    companion object {
        @JvmStatic
        fun getFulPolygon(): ArrayList<PointF> {
            return arrayListOf(
                    PointF(0f, 0f),
                    PointF(0f, 1f),
                    PointF(1f, 1f),
                    PointF(1f, 0f)
            )
        }

        @JvmStatic
        fun rotatePolygon(polygon: List<PointF>, rotation: Float = 0f): List<PointF> {
            val rotatedPolygon: MutableList<PointF> = ArrayList()
            val theta = (Math.PI * rotation / 180).toFloat()

            for (p in polygon) {
                // With rotation 90, cos is about 0 and sin is 1, so the point (0, 0) maps to about
                // (1, 0).
                val x: Float = (p.x - 0.5f) * cos(theta) + 0.5f + (0.5f - p.y) * sin(theta)
                val y: Float = (p.y - 0.5f) * cos(theta) + 0.5f + (p.x - 0.5f) * sin(theta)
                rotatedPolygon.add(PointF(x, y))
            }
            return rotatedPolygon
        }
    }
}
