/*
 * Wraps a repository call that stores a captured picture in a Flowable, so that the saved Page
 * reaches subscribers as a single item followed by completion, or else as an error.
 */
package io.gallero.sdk.ui.view.interactor

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.Page
import java.io.IOException
import javax.inject.Inject
import net.syvodor.snap.util.log.LoggerProvider

class SaveTakenPictureUseCase @Inject constructor(private val draftSnapRepository: DraftPagesRepository) {

    /**
     * The repository call runs only when something subscribes, on the subscribing thread, and the
     * DROP strategy discards items that the subscriber has not requested.
     */
    fun saveTakenPicture(image: ByteArray, imageOrientation: Int, imageScale: Float): Flowable<Page> {
        return Flowable
                .create({ e ->
                    try {
                        // An IOException is logged and signalled as the Flowable's error; otherwise
                        // the page is emitted and the Flowable completes.
                        val page = draftSnapRepository.addTakenPicture(image, imageOrientation, imageScale)
                        e.onNext(page)
                        e.onComplete()
                    } catch (e1: IOException) {
                        LoggerProvider.getLogger().logException(e1)
                        e.onError(e1)
                    }
                }, BackpressureStrategy.DROP)
    }

}
