/*
 * Hosts the barcode camera screen as a retained fragment that wires a presenter, a view and a
 * navigator together. onCreate builds the Dagger component and injects the presenter and
 * permission use case. onCreateView inflates the layout and applies the map passed to
 * setConfiguration, which must therefore be set before the view is created. onStart creates the
 * optional beep player, binds the navigator to the activity and resumes the presenter with the
 * view; onStop undoes all three. Presenter events flow through BarcodeCameraNavigator to action
 * nodes that call BarcodeScannerActivity, and a scanned barcode ends in finishWithResult, which
 * returns it to the caller in a result intent.
 */
package io.gallero.sdk.ui.view.barcode

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import fj.F

import io.gallero.sdk.R
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.di.components.BarcodeCameraComponent
import io.gallero.sdk.ui.di.components.DaggerBarcodeCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.CheckableImageButton
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.barcode.configuration.BarcodeScannerConfigurationParams
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.FinderOverlayView
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase

import javax.inject.Inject

class BarcodeCameraFragment : BaseFragment(), Navigable {

    /**
     * Created once per fragment instance. Because the instance is retained, the same navigator is
     * unbound in onStop and rebound in onStart to whatever activity hosts the fragment at that
     * point.
     */
    private val navigator = BarcodeCameraNavigator()

    /**
     * Empty by default, in which case every case in applyConfigurationValue is skipped except
     * TOP_BAR_BUTTONS_COLOR, which falls back to colorAccent.
     */
    private var barcodeCameraConfiguration: Map<String, Any?> = hashMapOf()
    /**
     * Only SUCCESS_BEEP_ENABLED changes this. onStart, onStop and finishWithResult all read it, so
     * a changed value takes effect from the next onStart.
     */
    private var playSuccessBeep: Boolean = true

    @Inject
    lateinit var barcodeCameraPresenter: BarcodeCameraPresenter

    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    /**
     * Assigned in onCreateView. applyConfiguration and onStart read it, so any use before the view
     * exists throws UninitializedPropertyAccessException.
     */
    lateinit var barcodeCameraView: BarcodeCameraView
    private lateinit var barcodeCameraComponent: BarcodeCameraComponent

    /**
     * Non-null only between onStart and onStop, and only when the beep is enabled and
     * MediaPlayer.create succeeded.
     */
    private var mediaPlayer: MediaPlayer? = null

    init {
        // Retaining the instance keeps the injected presenter, the configuration map and
        // mediaPlayer across configuration changes, so onCreate and injection run only once per
        // scan.
        this.retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent component comes from getSDKUIComponent. With retainInstance set, this graph
        // is built once and survives activity recreation.
        barcodeCameraComponent = DaggerBarcodeCameraComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
        barcodeCameraComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Uses the activity's inflater rather than the inflater parameter. If the fragment is
        // detached, rootView is null and the !! below throws.
        val rootView = activity
                ?.layoutInflater
                ?.inflate(R.layout.fragment_barcode_camera, container,
                        false)
        barcodeCameraView = rootView!!.findViewById(R.id.barcodeCameraView)
        // This must run before onStart, because onStart reads playSuccessBeep to decide whether to
        // create mediaPlayer.
        applyConfiguration()
        return rootView
    }

    override fun onStart() {
        super.onStart()
        if (playSuccessBeep) {
            // MediaPlayer.create returns null when it cannot prepare the sound. finishWithResult
            // then takes its immediate branch instead of waiting for playback.
            mediaPlayer = MediaPlayer.create(context, R.raw.bleep)
        }
        navigator.bind(activity)
        // The use case is handed to the presenter again on every start, before resume, so the
        // presenter holds it whenever it runs the permission check.
        barcodeCameraPresenter.checkCameraPermissionUseCase = checkCameraPermissionUseCase
        barcodeCameraPresenter.resume(barcodeCameraView)
    }

    override fun onStop() {
        super.onStop()
        if (playSuccessBeep) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
        // The presenter is paused before the navigator is unbound.
        barcodeCameraPresenter.pause()
        navigator.unbind()
    }

    override fun getNavigator(): Navigator {
        return navigator
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the camera request code is handled. grantResults is not read here; the presenter
        // runs its own permission check to learn the outcome.
        when(requestCode) {
            PERMISSIONS_REQUEST_CAMERA -> {
                barcodeCameraPresenter.checkCameraPermission()
            }
        }
    }

    /**
     * Only stores the map. It is applied in onCreateView, so a call made after the view exists has
     * no effect until the view is recreated, for example after a rotation.
     */
    fun setConfiguration(map: Map<String, Any?>) {
        barcodeCameraConfiguration = map
    }

    private fun applyConfiguration() {
        // Visits every enum constant in declaration order. A present key whose value has the wrong
        // type, or is null, makes the matching as cast throw.
        BarcodeScannerConfigurationParams.values().forEach {
            applyConfigurationValue(it)
        }
    }

    private fun applyConfigurationValue(configurationParam: BarcodeScannerConfigurationParams) {
        when (configurationParam) {
            BarcodeScannerConfigurationParams.SUCCESS_BEEP_ENABLED -> {
                checkIfValuePresented(configurationParam) {
                    // An explicit false here disables the beep, so onStart never creates a player
                    // and finishWithResult finishes at once.
                    playSuccessBeep = barcodeCameraConfiguration[configurationParam.key] as Boolean
                }
            }
            BarcodeScannerConfigurationParams.TOP_BAR_BACKGROUND_COLOR -> {
                checkIfValuePresented(configurationParam) {
                    // The same color goes to both the toolbar and the permission view so the two
                    // share one background.
                    barcodeCameraView.findViewById<Toolbar>(R.id.cameraTopToolbar).setBackgroundColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                    barcodeCameraView.findViewById<LinearLayout>(R.id.cameraPermissionView).setBackgroundColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                }
            }
            BarcodeScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR -> {
                // Unlike the other cases, this one does not use checkIfValuePresented, so these
                // five views always receive a tint. When the key is missing, the tint is
                // R.color.colorAccent.
                val color = if (barcodeCameraConfiguration.containsKey(BarcodeScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR.key)) {
                    barcodeCameraConfiguration[BarcodeScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR.key] as Int
                } else {
                    // The !! is expected to hold because onCreateView runs only while the fragment
                    // is attached.
                    ContextCompat.getColor(context!!, R.color.colorAccent)
                }
                barcodeCameraView.findViewById<CheckableImageButton>(R.id.flash_icon).setColorFilter(color)
                barcodeCameraView.findViewById<TextView>(R.id.cancelBtn).setTextColor(color)

                barcodeCameraView.findViewById<TextView>(R.id.camera_permission_description).setTextColor(color)
                barcodeCameraView.findViewById<Button>(R.id.enableCameraBtn).setTextColor(color)
                barcodeCameraView.findViewById<ImageView>(R.id.camera_permission_icon).setColorFilter(color)
            }
            BarcodeScannerConfigurationParams.CAMERA_OVERLAY_COLOR -> {
                checkIfValuePresented(configurationParam) {
                    // The four frames around the finder and the finder overlay itself all get the
                    // same color, so the dimmed area around the scanning window is uniform.
                    barcodeCameraView.findViewById<FrameLayout>(R.id.topCameraOverlay).setBackgroundColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                    barcodeCameraView.findViewById<FrameLayout>(R.id.leftCameraOverlay).setBackgroundColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                    barcodeCameraView.findViewById<FrameLayout>(R.id.rightCameraOverlay).setBackgroundColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                    barcodeCameraView.findViewById<FrameLayout>(R.id.bottomCameraOverlay).setBackgroundColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                    barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).setOverlayColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                }
            }
            BarcodeScannerConfigurationParams.FINDER_LINE_COLOR -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).setStrokeColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                }
            }
            BarcodeScannerConfigurationParams.FINDER_TEXT_HINT_COLOR -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<TextView>(R.id.barcode_finder_description).setTextColor(barcodeCameraConfiguration[configurationParam.key] as Int)
                }
            }
            BarcodeScannerConfigurationParams.FINDER_TEXT_HINT -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<TextView>(R.id.barcode_finder_description).text = barcodeCameraConfiguration[configurationParam.key] as String
                }
            }
            BarcodeScannerConfigurationParams.FINDER_WIDTH -> {
                checkIfValuePresented(configurationParam) {
                    // The layout params are read, changed and assigned back. Assigning them
                    // through the setter makes the view request a new layout with the new size.
                    val params = barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).layoutParams
                    params.width = barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_WIDTH.key] as Int
                    barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).layoutParams = params
                }
            }
            BarcodeScannerConfigurationParams.FINDER_HEIGHT -> {
                checkIfValuePresented(configurationParam) {
                    val params = barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).layoutParams
                    params.height = barcodeCameraConfiguration[BarcodeScannerConfigurationParams.FINDER_HEIGHT.key] as Int
                    barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).layoutParams = params
                }
            }
            BarcodeScannerConfigurationParams.FINDER_LINE_WIDTH -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).setStrokeWidth(barcodeCameraConfiguration[configurationParam.key] as Int)
                }
            }
            BarcodeScannerConfigurationParams.CANCEL_BUTTON_TITLE -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<TextView>(R.id.cancelBtn).text = barcodeCameraConfiguration[configurationParam.key] as String
                }
            }
            BarcodeScannerConfigurationParams.ENABLE_CAMERA_EXPLANATION_TEXT -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<TextView>(R.id.camera_permission_description).text = barcodeCameraConfiguration[configurationParam.key] as String
                }
            }
            BarcodeScannerConfigurationParams.ENABLE_CAMERA_BUTTON_TITLE -> {
                checkIfValuePresented(configurationParam) {
                    barcodeCameraView.findViewById<Button>(R.id.enableCameraBtn).text = barcodeCameraConfiguration[configurationParam.key] as String
                }
            }
            BarcodeScannerConfigurationParams.BARCODE_FORMATS_FILTER -> {
                checkIfValuePresented(configurationParam) {
                    // The cast is unchecked: element types are erased at runtime, so a list of any
                    // element type passes here.
                    barcodeCameraView.setBarcodeFormatsFilter(barcodeCameraConfiguration[configurationParam.key] as ArrayList<BarcodeFormat>)
                }
            }
            BarcodeScannerConfigurationParams.FLASH_ENABLED -> {
                checkIfValuePresented(configurationParam) {
                    // The flash state goes to the presenter, not the view, so it is set before the
                    // presenter is resumed in onStart.
                    barcodeCameraPresenter.setFlashEnabled(barcodeCameraConfiguration[configurationParam.key] as Boolean)
                }
            }
            BarcodeScannerConfigurationParams.ORIENTATION_LOCK_MODE -> {
                checkIfValuePresented(configurationParam) {
                    // The value must already be a CameraOrientationMode instance; no conversion
                    // from a string or number is done here.
                    barcodeCameraView.setCameraOrientationMode(barcodeCameraConfiguration[configurationParam.key] as CameraOrientationMode)
                }
            }
        }
    }

    // Runs the block only if the configuration contains a value for the given parameter
    private fun checkIfValuePresented(configurationParam: BarcodeScannerConfigurationParams, block: Any.() -> Unit) =
            barcodeCameraConfiguration.containsKey(configurationParam.key).takeIf { it }?.apply(block)

    /**
     * The request is made only when the system reports that no rationale needs to be shown;
     * otherwise the method returns without requesting. Because this is the fragment's
     * requestPermissions, the result comes back to onRequestPermissionsResult above.
     */
    fun requestCameraPermission() {
        activity?.let {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(it,
                            Manifest.permission.CAMERA)) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CAMERA)
            }
        }
    }

    /**
     * With the beep on and a media player at hand, the result is set and the activity finished
     * only in the completion listener, after the sound has played; without a player, at once.
     */
    fun finishWithResult(barcodeScanningResult: BarcodeScanningResult) {
        // The listener is set before start so that completion of this playback triggers the result
        // and finish.
        if (playSuccessBeep && mediaPlayer != null) {
            mediaPlayer?.setOnCompletionListener {
                // The activity is read again when playback ends. If the fragment has been detached
                // by then, activity is null and nothing is set or finished.
                activity?.setResult(android.app.Activity.RESULT_OK, buildResultIntent(barcodeScanningResult))
                activity?.finish()
            }
            mediaPlayer?.start()
        } else {
            activity?.setResult(android.app.Activity.RESULT_OK, buildResultIntent(barcodeScanningResult))
            activity?.finish()
        }
    }

    private fun buildResultIntent(barcodeScanningResult: BarcodeScanningResult): Intent? {
        val resultIntent = Intent()
        // The result must be Parcelable or this cast throws. Callers read it back under the
        // scannedBarcode extra.
        resultIntent.putExtra("scannedBarcode", barcodeScanningResult as Parcelable)
        return resultIntent
    }

    /**
     * Four action nodes are built in a fixed list. The first three match one presenter constant
     * each through anyOf; the last matches any BarcodeScanned event by type. Each node calls a
     * method on the bound BarcodeScannerActivity.
     */
    private class BarcodeCameraNavigator : NodeNavigator<BarcodeScannerActivity>(
            fj.data.List.list(
                    cancelSnapping(),
                    activateCameraPermission(),
                    requestCameraPermission(),
                    barcodeScanned()
            )
    ) {
        companion object {
            private fun cancelSnapping() = Nodes.actionNode<BarcodeScannerActivity>(
                    Nodes.anyOf(fj.data.List.list(BarcodeCameraPresenter.NAVIGATE_CANCEL_SNAPPING)),
                    Nodes.Action2<BarcodeScannerActivity, Any> { activity, _ ->
                        activity.onCancelScanning()
                    }
            )

            private fun activateCameraPermission() = Nodes.actionNode<BarcodeScannerActivity>(
                    Nodes.anyOf(fj.data.List.list(BarcodeCameraPresenter.NAVIGATE_CAMERA_PERMISSION_SETTINGS)),
                    Nodes.Action2<BarcodeScannerActivity, Any> { activity, _ ->
                        activity.openPermissionSettings()
                    }
            )

            /**
             * This calls the activity's requestCameraPermission, not the method of the same name
             * on this fragment.
             */
            private fun requestCameraPermission() = Nodes.actionNode<BarcodeScannerActivity>(
                    Nodes.anyOf(fj.data.List.list(BarcodeCameraPresenter.NAVIGATE_REQUEST_CAMERA_PERMISSION)),
                    Nodes.Action2<BarcodeScannerActivity, Any> { activity, _ ->
                        activity.requestCameraPermission()
                    }
            )

            /**
             * The predicate admits only BarcodeScanned events, so the cast in the action always
             * holds. The result is passed on unchanged to the activity.
             */
            private fun barcodeScanned() = Nodes.actionNode<BarcodeScannerActivity>(
                    F<Any, Boolean> { event -> event is BarcodeCameraPresenter.BarcodeScanned },
                    Nodes.Action2<BarcodeScannerActivity, Any> { activity, event ->
                        activity.finishWithResult((event as BarcodeCameraPresenter.BarcodeScanned).result)
                    }
            )
        }
    }

    companion object {
        /**
         * Used as the request code in requestPermissions and matched in
         * onRequestPermissionsResult. Support-library fragments accept request codes only in the
         * lower 16 bits, and this value fits.
         */
        var PERMISSIONS_REQUEST_CAMERA = 2728
            private set
        const val TAG = "BarcodeCameraFragmentTAG"
    }
}
