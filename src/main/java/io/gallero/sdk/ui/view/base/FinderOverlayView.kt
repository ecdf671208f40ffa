/*
 * Draws an overlay color with a transparent rounded window and a stroked border over the view's
 * children. Colors come from theme attributes and the stroke width from a dimension resource. The
 * overlay is rendered into a bitmap sized to the view, which dispatchDraw reuses until layout or a
 * setter clears it.
 */
package io.gallero.sdk.ui.view.base

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat

import io.gallero.sdk.R

/**
 * Implements the overlay around the scan window inside the camera preview.
 */
class FinderOverlayView(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var overlayColor: Int = Color.WHITE
    private var strokeColor: Int = Color.WHITE
    /**
     * Stays -1 only when the view is constructed with a null context.
     */
    private var strokeWidth: Float = -1F
    private var bitmap: Bitmap? = null

    init {
        if (context != null) {
            // The styled array holds one attribute, so index 0 reads its resource id, which is
            // then resolved to a color.
            val typedArray: TypedArray = context.obtainStyledAttributes(intArrayOf(R.attr.mrz_camera_overlay_color))
            try {
                overlayColor = ContextCompat.getColor(context, typedArray.getResourceId(0, 0))
            } finally {
                // Recycled in finally, so the array is released even if the color lookup throws.
                typedArray.recycle()
            }

            val typedArrayStroke: TypedArray = context.obtainStyledAttributes(intArrayOf(R.attr.mrz_camera_overlay_stroke_color))
            try {
                strokeColor = ContextCompat.getColor(context, typedArrayStroke.getResourceId(0, 0))
            } finally {
                typedArrayStroke.recycle()
            }

            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.mrz_finder_stoke_width).toFloat()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the overlay bitmap covers them.
        super.dispatchDraw(canvas)
        // Built here rather than in init, because width and height are known only after layout.
        if (bitmap == null)
            createWindowFrame()
        canvas.drawBitmap(bitmap, 0f, 0f, null)
    }

    /**
     * Draw the background for the bitmap
     */
    private fun createWindowFrame() {
        // The stroke is centered on the rectangle's edge, so insetting by half its width keeps it
        // inside the bitmap: with a 4px stroke on a 100px-wide view, the rectangle spans 2 to 98
        // and the stroke covers 0 to 4 and 96 to 100.
        val halfStrokeWidth = strokeWidth / 2
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val outerRectangle = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())

        // Draw overlay background
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.color = overlayColor
        canvas.drawRect(outerRectangle, backgroundPaint)

        // Draw transparent inner window
        val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        eraserPaint.color = 0x000000
        // SRC_OUT keeps the source only where the destination is empty; the overlay fills the
        // whole bitmap and this paint has zero alpha, so the rounded rectangle becomes
        // transparent.
        eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        val mRect = RectF(halfStrokeWidth,
                halfStrokeWidth,
                this.width.toFloat() - halfStrokeWidth,
                this.height.toFloat() - halfStrokeWidth)
        val cornerRadius = resources.getDimensionPixelSize(R.dimen.mrz_finder_corner_radius).toFloat()
        canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, eraserPaint)

        // Draw stroke
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint.color = strokeColor
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = strokeWidth
        // Drawn after the clear, so the border stays visible along the window edge.
        canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, strokePaint)
    }

    override fun isInEditMode(): Boolean {
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The bitmap is recreated on the next draw, since the size may have changed
        bitmap = null
    }

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        // The cached bitmap is cleared, so the next draw rebuilds it with the new color.
        bitmap = null
        invalidate()
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        bitmap = null
        invalidate()
    }

    fun setStrokeWidth(strokeWidth: Int) {
        this.strokeWidth = strokeWidth.toFloat()
        bitmap = null
        invalidate()
    }

}
