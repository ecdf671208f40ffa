/*
 * Drives the MRZ scanner screen. On each resume it registers itself as the view's listener, makes
 * sure a State exists, and wires the camera-opened signal to load the MRZ trained data and then
 * check camera permission on the background scheduler. Permission results are pushed into the
 * State, and a denial also triggers a navigation request. Cancel, permission settings and
 * successful scans become navigator calls, and pause sends the closed signal, drops subscriptions
 * and clears the permission use case.
 */
package io.gallero.sdk.ui.view.mrz

import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import io.gallero.sdk.ui.view.interactor.FetchMRZTrainedDataUseCase
import javax.inject.Inject

/**
 * Presenter that is responsible for holding logic of the MRZ scanner component.
 */
class MRZCameraPresenter @Inject constructor(
        var checkCameraPermissionUseCase: CheckCameraPermissionUseCase?,
        private val fetchMRZTrainedDataUseCase: FetchMRZTrainedDataUseCase,
        private val navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler) : CrossViewStatePresenter<IMRZCameraView.State, IMRZCameraView>(),
        IMRZCameraView.Listener {
    private val subscriptions = CompositeDisposable()
    /**
     * This is the flash setting from setFlashEnabled, and it is applied only when resume creates a
     * fresh State.
     */
    private var flashConfiguration: Boolean? = null

    override fun resume(view: IMRZCameraView) {
        super.resume(view)
        view.setListener(this)
        // A State is created only the first time. For example, calling setFlashEnabled(true)
        // before the first resume makes flash start at true instead of the default false.
        if (state == null) {
            updateState(IMRZCameraView.State.DEFAULT)
            flashConfiguration?.let {
                state!!.flash.onNext(it)
            }
        }
        // The chain is built before the signal below is sent, because cameraOpened is a
        // PublishProcessor and would not replay a signal emitted earlier.
        subscriptions.add(state!!.cameraOpened
                .observeOn(backgroundTaskScheduler)
                .flatMap { fetchMRZTrainedDataUseCase.fetch() }
                .flatMap { checkCameraPermissionUseCase?.checkCameraPermission() }
                .subscribe { cameraPermissionGranted: Boolean ->
                    if (cameraPermissionGranted === false) {
                        navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
                    }
                    state!!.cameraPermissionGranted.onNext(cameraPermissionGranted)
                })
        state!!.cameraOpened.onNext(Signal.signal())
    }

    override fun pause() {
        super.pause()
        state!!.cameraClosed.onNext(Signal.signal())
        subscriptions.clear()
        checkCameraPermissionUseCase = null
    }

    override fun onCameraOpened() {
    }

    override fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    override fun onCancelClicked() {
        // Calling clear disposes the current subscriptions but keeps the CompositeDisposable
        // usable for later adds.
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
    }

    override fun onFlashClicked() {
        // This flips the current value, for example false to true; the behavior processor always
        // holds a value because it starts at false.
        state!!.flash.onNext(!state!!.flash.value!!)
    }

    override fun mrzCodeScanned(recognitionResult: MRZRecognitionResult?) {
        recognitionResult?.let {
            // Null or failed results are ignored, so navigation happens only on successful
            // recognition.
            if (it.recognitionSuccessful)
                navigator.navigate(MRZCodeScanned(it))
        }
    }

    override fun checkCameraPermission() {
        // The nullable field is read once, so the null check and the call see the same value; once
        // pause has cleared it, nothing is subscribed.
        val useCase = checkCameraPermissionUseCase
        val flowable = useCase?.checkCameraPermission()
        flowable?.let {
            subscriptions.add(it.subscribe { cameraPermissionGranted: Boolean ->
                if (cameraPermissionGranted === false) {
                    navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
                }
                state!!.cameraPermissionGranted.onNext(cameraPermissionGranted)
            })
        }
    }

    fun setFlashEnabled(flashEnabled: Boolean) {
        flashConfiguration = flashEnabled
    }

    /**
     * This is the navigation target that carries a successful scan result to the navigator.
     */
    data class MRZCodeScanned(val mrzRecognitionResult: MRZRecognitionResult)

    /**
     * These are string keys passed to the navigator for the permission and cancel cases.
     */
    companion object {
        val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
        val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
    }
}
