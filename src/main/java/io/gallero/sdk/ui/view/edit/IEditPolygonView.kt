/*
 * Contract of the polygon editor. The presenter drives it through a State of processors and reads
 * its current corners on save. The view reports rotate, cancel and save through its Listener.
 */
package io.gallero.sdk.ui.view.edit

import android.graphics.Bitmap
import android.graphics.PointF
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import net.syvodor.snap.lib.detector.Line2D

/**
 * The polygon editor: shows the page image with its polygon and the lines an edge snaps to.
 */
interface IEditPolygonView : StatelessView<IEditPolygonView.State> {

    /**
     * The corners as currently edited; EditPolygonPresenter.save reads them.
     */
    val polygon: List<PointF>

    fun setListener(listener: Listener)

    interface Listener {
        fun rotate()
        fun cancel()
        fun save()

        companion object {
            val NULL: Listener = object : Listener {
                override fun rotate() {}

                override fun cancel() {}

                override fun save() {}
            }
        }
    }

    /** A turn of the image, clockwise, in degrees. */
    data class Rotation(val degrees: Int)

    /**
     * The behavior processors start empty, so subscribers get nothing until the first value
     * arrives. rotation is a plain mutable field rather than a stream, and the rotate signal
     * announces its changes.
     */
    class State(
            val loadingStarted: PublishProcessor<Signal> = PublishProcessor.create(),
            val loadingFinished: PublishProcessor<Signal> = PublishProcessor.create(),
            val image: BehaviorProcessor<Bitmap> = BehaviorProcessor.create(),
            val polygon: BehaviorProcessor<List<PointF>> = BehaviorProcessor.create(),
            val horizontal: BehaviorProcessor<List<Line2D>> = BehaviorProcessor.create(),
            val vertical: BehaviorProcessor<List<Line2D>> = BehaviorProcessor.create(),
            val polygonSet: BehaviorProcessor<Signal> = BehaviorProcessor.create(),
            val rotate: PublishProcessor<Signal> = PublishProcessor.create(),
            var rotation: Rotation = Rotation(0)
    ) {
        companion object {
            val DEFAULT = State()
        }
    }
}
