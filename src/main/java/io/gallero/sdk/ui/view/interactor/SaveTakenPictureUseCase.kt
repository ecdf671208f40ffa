package io.gallero.sdk.ui.view.interactor

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.Page
import java.io.IOException
import javax.inject.Inject
import net.syvodor.snap.util.log.LoggerProvider

class SaveTakenPictureUseCase @Inject constructor(private val draftSnapRepository: DraftPagesRepository) {

    fun saveTakenPicture(image: ByteArray, imageOrientation: Int, imageScale: Float): Flowable<Page> {
        return Flowable
                .create({ e ->
                    try {
                        // An IOException is logged and swallowed, so the Flowable then completes
                        // without emitting a page rather than signalling an error.
                        val page = draftSnapRepository.addTakenPicture(image, imageOrientation, imageScale)
                        e.onNext(page)
                    } catch (e1: IOException) {
                        LoggerProvider.getLogger().logException(e1)
                    }

                    // Completion is always signalled, after at most one page, whether or not
                    // saving succeeded.
                    e.onComplete()
                }, BackpressureStrategy.DROP)
    }

}
