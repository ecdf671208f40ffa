/*
 * Backs the cropping screen; setPage must come before the first resume. That resume builds the
 * state once and runs load, which decodes the page's original image and runs ContourDetector off
 * the UI thread. Back on the UI thread, load publishes the image, the page's polygon and the edges
 * of the detected outline. rotate keeps a clockwise turn in the state. save crops and turns the
 * page in the background to the polygon left in the view, then sends the result through the
 * Navigator as FinishEdit.
 */
package io.gallero.sdk.ui.view.edit

import android.graphics.BitmapFactory
import android.graphics.PointF
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.process.PageProcessor
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import net.syvodor.snap.lib.detector.ContourDetector
import net.syvodor.snap.lib.detector.Line2D
import net.syvodor.snap.util.log.LoggerProvider

/**
 * Presenter of the cropping screen: loads the page's image, polygon and the outline's edges that
 * the polygon snaps to, and saves the page cropped to the edited polygon and turned as shown.
 */
class EditPolygonPresenter @Inject constructor(
        private val pageProcessor: PageProcessor,
        private val pageFileStorage: PageFileStorage,
        private val navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler,
        @UiScheduler private val uiScheduler: Scheduler
) : CrossViewStatePresenter<IEditPolygonView.State, IEditPolygonView>(), IEditPolygonView.Listener {

    /** Ends editing with the edited page. */
    data class FinishEdit(val page: Page)

    /**
     * lateinit, so reading it before setPage throws and load fails.
     */
    private lateinit var page: Page
    private val subscriptions = CompositeDisposable()

    fun setPage(page: Page) {
        this.page = page
    }

    override fun resume(view: IEditPolygonView) {
        super.resume(view)
        view.setListener(this)
        // Later resumes keep the state, so the image is decoded and scanned only once.
        if (state == null) {
            updateState(IEditPolygonView.State())
            load()
        }
    }

    private fun load() {
        state.loadingStarted.onNext(Signal.signal())
        subscriptions.add(Flowable.fromCallable {
            // Runs on the background scheduler; only the image and the outline travel back to the
            // UI thread.
            val imageUri = pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL)
            val image = BitmapFactory.decodeFile(imageUri.path)
            val detector = ContourDetector()
            detector.detect(image)
            Pair(image, detector.polygonF)
        }
                .subscribeOn(backgroundTaskScheduler)
                .observeOn(uiScheduler)
                .subscribe({ (image, outline) ->
                    state.image.onNext(image)
                    // A page with no polygon gets WHOLE_IMAGE; the state receives fresh PointF
                    // objects, not the page's own.
                    state.polygon.onNext(page.polygon.ifEmpty { WHOLE_IMAGE }.map { PointF(it.x, it.y) })
                    // The outline's top and bottom edges, and its left and right ones.
                    state.horizontal.onNext(edges(outline, 0, 1))
                    // Here the lines run from corner 0 to 3 and from 2 to (3 + 2) % 4 = 1; an
                    // outline without exactly four points yields empty lists for both.
                    state.vertical.onNext(edges(outline, 0, 3))
                    state.loadingFinished.onNext(Signal.signal())
                }, { LoggerProvider.getLogger().logException(it) }))
    }

    /** Edges from the corners first and first + 2 (in the order TL, TR, BR, BL) to their other ends. */
    private fun edges(outline: List<PointF>, first: Int, otherEnd: Int): List<Line2D> =
            if (outline.size != 4) emptyList() else listOf(
                    Line2D(PointF(outline[first].x, outline[first].y), PointF(outline[otherEnd].x, outline[otherEnd].y)),
                    Line2D(PointF(outline[first + 2].x, outline[first + 2].y), PointF(outline[(otherEnd + 2) % 4].x, outline[(otherEnd + 2) % 4].y)))

    override fun rotate() {
        // Steps of 90 wrap around, e.g. 270 becomes (270 + 90) % 360 = 0.
        state.rotation = IEditPolygonView.Rotation((state.rotation.degrees + 90) % 360)
        // Signalled after the new rotation is stored, so a subscriber reads the updated value.
        state.rotate.onNext(Signal.signal())
    }

    override fun cancel() {
        navigator.navigate("CANCEL")
    }

    override fun save() {
        // Takes the corners as the user left them in the view, not the state's polygon.
        val polygon = view.polygon.map { PointF(it.x, it.y) }
        // PageProcessor counts counter-clockwise quarter turns; the view turns clockwise.
        val times = (4 - state.rotation.degrees / 90) % 4
        // With rotation 90 the line above gives (4 - 1) % 4 = 3 turns; with rotation 0 the % 4
        // folds 4 into 0.
        subscriptions.add(Flowable.fromCallable { pageProcessor.cropAndRotate(page, times, polygon) }
                .subscribeOn(backgroundTaskScheduler)
                .observeOn(uiScheduler)
                .subscribe({ navigator.navigate(FinishEdit(it)) }, { LoggerProvider.getLogger().logException(it) }))
    }

    private companion object {
        /**
         * Corners in the outline's order TL, TR, BR, BL, at 0 and 1 on each axis.
         */
        val WHOLE_IMAGE = listOf(PointF(0f, 0f), PointF(1f, 0f), PointF(1f, 1f), PointF(0f, 1f))
    }
}
