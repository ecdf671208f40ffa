package io.gallero.sdk.ui.view.interactor

import io.reactivex.Flowable
import javax.inject.Inject
import net.syvodor.snap.blob.BlobFactory
import net.syvodor.snap.blob.BlobManager

/**
 * Puts the MRZ model in place; emits once it is (the download id, or -1 when it was copied from
 * the assets).
 */
class FetchMRZTrainedDataUseCase @Inject constructor(private val blobManager: BlobManager, private val blobFactory: BlobFactory) {

    /**
     * Nothing runs until subscription. Each subscription calls fetch again, on the subscriber's
     * thread.
     */
    fun fetch(): Flowable<Long> = Flowable.fromCallable { blobManager.fetch(blobFactory.mrzTraineddataBlob(), false) }
}
