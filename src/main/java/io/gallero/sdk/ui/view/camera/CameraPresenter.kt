/*
 * Drives the document camera view from a state kept across resumes. On the first resume it builds
 * that state and pushes in any settings given earlier. On every resume it sets itself as listener
 * and re-subscribes, so each camera-open signal triggers a permission check; on pause it signals
 * the camera to close and drops its subscriptions. Each snapped picture is saved on the background
 * scheduler and added to the state's page list. That list leaves through the Navigator as
 * CloseSnapping, while the other outcomes go out as the string constants below.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import io.gallero.sdk.ui.view.interactor.SaveTakenPictureUseCase
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import net.syvodor.snap.util.log.LoggerProvider

/**
 * Presenter of the document scanner: keeps the camera state, saves each picture taken as a page
 * and ends snapping with the pages taken.
 */
class CameraPresenter @Inject constructor(
        private var permissionUseCase: CheckCameraPermissionUseCase?,
        private val saveTakenPictureUseCase: SaveTakenPictureUseCase,
        private val navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler,
        @UiScheduler private val uiScheduler: Scheduler
) : CrossViewStatePresenter<ICameraView.State, ICameraView>(), ICameraView.Listener {

    /**
     * Navigation targets, sent as plain strings through navigator.navigate.
     */
    companion object {
        val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
        val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
    }

    /** Ends snapping with the pages taken. */
    data class CloseSnapping(val pages: List<Page>)

    private val subscriptions = CompositeDisposable()
    /**
     * Null means not set, so the state keeps its own default for that setting.
     */
    private var autoSnappingEnabled: Boolean? = null
    private var flashEnabled: Boolean? = null
    private var multiPageEnabled: Boolean? = null
    /**
     * Passed to saveTakenPicture with every snapped image; 1f unless setImageScale was called.
     */
    private var imageScale = 1f

    fun setCheckCameraPermissionUseCase(checkCameraPermissionUseCase: CheckCameraPermissionUseCase) {
        permissionUseCase = checkCameraPermissionUseCase
    }

    // The settings below take effect on the first resume, when the state is created.
    fun setAutoSnappingEnabled(autoSnappingEnabled: Boolean) {
        this.autoSnappingEnabled = autoSnappingEnabled
    }

    fun setFlashEnabled(flashEnabled: Boolean) {
        this.flashEnabled = flashEnabled
    }

    fun setMultiPageEnabled(multiPageEnabled: Boolean) {
        this.multiPageEnabled = multiPageEnabled
    }

    fun setImageScale(imageScale: Float) {
        this.imageScale = imageScale
    }

    override fun resume(view: ICameraView) {
        super.resume(view)
        view.setListener(this)
        // Only the first resume builds the state; later resumes reuse it, so snapped pages and
        // toggles survive a pause.
        if (state == null) {
            updateState(ICameraView.State.DEFAULT)
            autoSnappingEnabled?.let { state.autoSnapping.onNext(it) }
            flashEnabled?.let { state.flash.onNext(it) }
            multiPageEnabled?.let { state.multiPage.onNext(it) }
        }
        // Re-added on each resume because pause clears it; every cameraOpened signal runs a fresh
        // permission check and hands the answer to onPermission.
        subscriptions.add(state.cameraOpened
                .flatMap { permissionUseCase?.checkCameraPermission() }
                .subscribe { onPermission(it) })
        // Sent after subscribing, so this resume's own signal reaches the subscription above.
        state.cameraOpened.onNext(Signal.signal())
    }

    override fun pause() {
        super.pause()
        state.cameraClosed.onNext(Signal.signal())
        // clear disposes the subscriptions but, unlike dispose, leaves the container usable for
        // the next resume.
        subscriptions.clear()
    }

    private fun onPermission(cameraPermissionGranted: Boolean) {
        if (!cameraPermissionGranted) {
            // A denied check asks for the permission and still publishes false, so the view can
            // react to it.
            navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
        }
        state.cameraPermissionGranted.onNext(cameraPermissionGranted)
    }

    override fun checkCameraPermission() {
        // A one-off check outside the camera-open flow; nothing happens while no use case is set.
        permissionUseCase?.checkCameraPermission()?.let { subscriptions.add(it.subscribe { granted -> onPermission(granted) }) }
    }

    override fun onMultiPageClicked() {
        // Toggles the value; the !! needs multiPage to hold a value already, as do the toggles
        // below.
        state.multiPage.onNext(!state.multiPage.value!!)
    }

    override fun onCameraOpened() {
    }

    override fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    override fun onCancelClicked() {
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
    }

    override fun onAutoSnappingClicked() {
        state.autoSnapping.onNext(!state.autoSnapping.value!!)
    }

    override fun onFlashClicked() {
        state.flash.onNext(!state.flash.value!!)
    }

    override fun onSavePagesClicked() {
        // toList hands out a copy, so pages saved afterwards don't change what was sent.
        navigator.navigate(CloseSnapping(state.snappedPages.toList()))
    }

    /**
     * Saves the picture as a page in the background; without multi-page mode the first page ends
     * snapping.
     */
    override fun pageSnapped(image: ByteArray, imageOrientation: Int) {
        // Raised before the save starts; doFinally lowers it after success and failure alike.
        state.pictureProcessing.onNext(true)
        subscriptions.add(saveTakenPictureUseCase.saveTakenPicture(image, imageOrientation, imageScale)
                .subscribeOn(backgroundTaskScheduler)
                .observeOn(uiScheduler)
                .doFinally { state.pictureProcessing.onNext(false) }
                .subscribe({ page ->
                    state.snappedPages.add(page)
                    // The count follows the list, e.g. the third saved page emits 3.
                    state.snappedPagesCount.onNext(state.snappedPages.size)
                    // Outside multi-page mode the first saved page closes snapping at once; in
                    // multi-page mode onSavePagesClicked does it.
                    if (!state.multiPage.value!!) {
                        navigator.navigate(CloseSnapping(state.snappedPages.toList()))
                    }
                }, { LoggerProvider.getLogger().logException(it) }))
    }
}
