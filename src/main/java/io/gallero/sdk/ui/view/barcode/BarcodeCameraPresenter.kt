/*
 * Drives the barcode camera screen through a shared state object whose streams the view observes,
 * and turns user actions into navigator calls. Each resume binds the presenter as the view's
 * listener, creates the default state the first time, and fires cameraOpened. That triggers a
 * permission check, whose result goes into cameraPermissionGranted and, on denial, also requests
 * the permission. Pause emits cameraClosed so the view shuts the camera, then drops the
 * presenter's subscriptions.
 */
package io.gallero.sdk.ui.view.barcode

import io.reactivex.disposables.CompositeDisposable
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import javax.inject.Inject

class BarcodeCameraPresenter
@Inject constructor(var checkCameraPermissionUseCase: CheckCameraPermissionUseCase?, private val navigator: Navigator) : CrossViewStatePresenter<IBarcodeCameraView.State, IBarcodeCameraView>(), IBarcodeCameraView.Listener {

    companion object {
        val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
        val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
    }

    private val subscriptions = CompositeDisposable()

    // Flash setting stored by setFlashEnabled; it reaches the state only when resume creates it,
    // so it must be set before the first resume.
    private var flashConfiguration: Boolean? = null

    override fun resume(view: IBarcodeCameraView) {
        super.resume(view)

        view.setListener(this)

        if (state == null) {
            updateState(IBarcodeCameraView.State.DEFAULT)

            flashConfiguration?.let { state.flash.onNext(it) }
        }

        // Subscribed before the emission below so the check triggered by that emission is
        // observed.
        subscriptions.add(state.cameraOpened
                .flatMap {
                    checkCameraPermissionUseCase?.checkCameraPermission() }
                .subscribe { cameraPermissionGranted ->
                    if (!cameraPermissionGranted) {
                        navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
                    }

                    state.cameraPermissionGranted.onNext(cameraPermissionGranted)
                })

        state.cameraOpened.onNext(Signal.signal())
    }

    override fun pause() {
        super.pause()

        state.cameraClosed.onNext(Signal.signal())

        subscriptions.clear()

        checkCameraPermissionUseCase = null
    }

    override fun onCameraOpened() {
    }

    override fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    override fun onCancelClicked() {
        // Cleared first so a permission result still in flight cannot navigate after cancel.
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
    }

    fun setFlashEnabled(flashEnabled: Boolean) {
        flashConfiguration = flashEnabled
    }

    override fun onFlashClicked() {
        // Toggles whatever flash value the state holds; the view applies it once the camera is
        // open.
        state.flash.onNext(!state.flash.value)
    }

    data class BarcodeScanned(val result: BarcodeScanningResult)

    // Null results are dropped without navigating.
    override fun barcodeScanned(recognitionResult: BarcodeScanningResult?) {
        recognitionResult?.let {
            navigator.navigate(BarcodeScanned(it))
        }
    }

    override fun checkCameraPermission() {
        checkCameraPermissionUseCase?.checkCameraPermission()?.let {
            subscriptions.add(it.subscribe { cameraPermissionGranted ->
                if (!cameraPermissionGranted) {
                    navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
                }
                state.cameraPermissionGranted.onNext(cameraPermissionGranted)
            })
        }
    }
}
