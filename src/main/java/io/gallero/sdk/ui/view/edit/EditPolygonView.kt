/*
 * Hosts a polygon-editing screen: it inflates a layout holding an image editor, a magnifier, a
 * progress bar and cancel, rotate and done buttons, and forwards button taps to a listener.
 * updateState swaps in a State made of reactive streams, and subscribeViews binds the widgets to
 * its loading, image, polygon, line and rotate streams, all observed on the main thread. Applying
 * a polygon pushes a polygonSet signal back into the same State, and that signal gates the line
 * and rotation streams. On detach the edited polygon is written back into the State before the
 * subscriptions are cleared, and on attach the stored rotation is restored.
 */
package io.gallero.sdk.ui.view.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import io.reactivex.functions.Function4
import io.gallero.sdk.R
import io.gallero.sdk.ui.utils.events.Signal
import net.syvodor.snap.lib.detector.Line2D
import net.syvodor.snap.ui.EditPolygonImageView
import net.syvodor.snap.ui.MagnifierView
import java.util.concurrent.TimeUnit

class EditPolygonView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), IEditPolygonView {

    private lateinit var progressBar: ProgressBar
    internal lateinit var magnifierView: MagnifierView
    private lateinit var cancel: TextView
    private lateinit var rotate: TextView
    private lateinit var done: TextView

    internal lateinit var editPolygonImageView: EditPolygonImageView
    /**
     * Starts as IEditPolygonView.Listener.NULL until setListener replaces it; the click handlers
     * read this field at tap time, so they always reach the current listener.
     */
    private var listener: IEditPolygonView.Listener = IEditPolygonView.Listener.NULL

    /**
     * Holds every subscription made by subscribeViews; clear() on detach disposes them while the
     * container stays usable for a later updateState.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Stays DEFAULT until updateState supplies a State; the detach and attach hooks read whichever
     * State is current.
     */
    internal var state = IEditPolygonView.State.DEFAULT

    override val polygon: List<PointF>
        get() = editPolygonImageView.polygon

    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.polygon_view, this, true)
        initViews()

    }

    override fun onDetachedFromWindow() {
        // The polygon is pushed into the State before subscriptions.clear(), so the State keeps
        // the edited shape after this view's observers are gone.
        state.polygon.onNext(editPolygonImageView.polygon)
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reapplies the stored rotation; a rotation of 90 degrees sets the editor's rotation to
        // 90f.
        editPolygonImageView.rotation = state.rotation.degrees.toFloat()
    }

    private fun initViews() {
        progressBar = findViewById(R.id.progress)
        magnifierView = findViewById(R.id.magnifier)
        cancel = findViewById<TextView>(R.id.cancel)
        rotate = findViewById<TextView>(R.id.rotate)
        done = findViewById<TextView>(R.id.done)
        editPolygonImageView = findViewById(R.id.image)
        editPolygonImageView.setEditPolygonAnimationEndListener(object : EditPolygonImageView.EditPolygonAnimationEndListener {
            override fun onAnimationEnded() {
                rotate.isClickable = true
            }
        })
        // The rotate button disables itself on tap, and the animation-end callback set above makes
        // it clickable again, so taps during a running rotation are ignored.
        rotate.setOnClickListener(OnClickListener { v ->
            v.isClickable = false
            listener.rotate()
        })
        cancel.setOnClickListener(OnClickListener { listener.cancel() })
        done.setOnClickListener(OnClickListener { listener.save() })

    }

    override fun setListener(listener: IEditPolygonView.Listener) {
        this.listener = listener
    }

    override fun updateState(newState: IEditPolygonView.State) {
        state = newState
        // New subscriptions are added without clearing earlier ones, so subscriptions from a
        // previous State stay active until detach.
        subscribeViews()
    }

    private fun subscribeViews() {
        subscriptions.add(state.loadingStarted
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { progressBar.visibility = View.VISIBLE })
        )
        // The hide is held back two seconds after loading finishes; a new loadingStarted inside
        // that window cancels the pending hide.
        subscriptions.add(state.loadingFinished
                .switchMap { Flowable.timer(2, TimeUnit.SECONDS).takeUntil(state.loadingStarted) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { progressBar.visibility = View.GONE })
        )
        subscriptions.add(state.image
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { setImage(it) })
        )
        // combineLatest waits until both polygon and image have emitted, then fires again on each
        // later emission of either.
        subscriptions.add(Flowable.combineLatest(state.polygon, state.image, combinePolygonAndImage)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { setupPolygon(it) })
        )
        // Lines are drawn only once horizontal, vertical, image and polygonSet have all emitted,
        // and polygonSet first arrives from setupPolygon, so lines follow an applied polygon.
        subscriptions.add(Flowable.combineLatest(
                state.horizontal, state.vertical, state.image, state.polygonSet, combineLinesAndImage)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { setupLines(it) })
        )
        // Each rotate emission turns the view once clockwise, but only after an image and a
        // polygonSet signal exist; later image or polygonSet emissions re-fire with the same rotate
        // signal, which distinctUntilChanged drops.
        subscriptions.add(Flowable.combineLatest(state.rotate, state.image, state.polygonSet, rotateImage)
                .distinctUntilChanged()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { editPolygonImageView.rotateClockwise() })
        )
    }

    private fun setImage(image: Bitmap) {
        editPolygonImageView.setImageBitmap(image)
    }

    private fun setupPolygon(polygonState: EditPolygonViewState) {
        // The polygon assignment is posted to the view's queue, while the magnifier setup and
        // invalidate below run at once, before that posted assignment.
        editPolygonImageView.post { editPolygonImageView.polygon = polygonState.polygon }
        magnifierView.setupMagnifier(editPolygonImageView)
        editPolygonImageView.invalidate()
        // lets the lines and rotation streams know a polygon has been applied
        state.polygonSet.onNext(Signal.signal())
    }

    private fun setupLines(linesViewState: LinesViewState) {
        // Posting queues this after any polygon update already posted by setupPolygon.
        editPolygonImageView.post { editPolygonImageView.setLines(linesViewState.horizontal, linesViewState.vertical) }
    }

    internal data class EditPolygonViewState constructor(val polygon: List<PointF>, val image: Bitmap)
    /**
     * The parameters run vertical then horizontal, while combineLinesAndImage receives horizontal
     * first; it passes them by position in the swapped order, so each field gets the matching
     * list.
     */
    internal data class LinesViewState constructor(val vertical: List<Line2D>, val horizontal: List<Line2D>, val image: Bitmap)

    private companion object {
        private val combinePolygonAndImage = BiFunction<List<PointF>, Bitmap, EditPolygonViewState> { polygon, image ->
            EditPolygonViewState(polygon, image)
        }

        /**
         * The fourth argument, the polygonSet signal, is ignored; it only holds back emission
         * until a polygon has been set.
         */
        private val combineLinesAndImage = Function4<List<Line2D>, List<Line2D>, Bitmap, Signal, LinesViewState> { horizontal, vertical, image, _ ->
            LinesViewState(vertical, horizontal, image)
        }

        // passes the rotate signal through once an image and a polygon are set
        private val rotateImage = Function3<Signal, Bitmap, Signal, Signal> { rotate, _, _ -> rotate }
    }
}
