/*
 * Runs the MRZ scanner screen. onCreate builds a Dagger component that injects the presenter and
 * the permission use case. onCreateView inflates the layout and applies a caller-supplied
 * key/value configuration map to the view, the presenter and the beep flag. Between onStart and
 * onStop, the beep player exists, the navigator is bound to the host activity and the presenter is
 * resumed. Presenter navigation events go through MRZCameraNavigator to MRZScannerActivity
 * methods, and a scan ends by setting a result intent and finishing the activity. setConfiguration
 * only takes effect if it is called before onCreateView.
 */
package io.gallero.sdk.ui.view.mrz

import android.Manifest
import android.app.Activity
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
import fj.data.List
import fj.data.List.list

import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sdk.R
import io.gallero.sdk.ui.di.components.DaggerMRZCameraComponent
import io.gallero.sdk.ui.di.components.MRZCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.CheckableImageButton
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes.actionNode
import io.gallero.sdk.ui.utils.navigator.Nodes.anyOf
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.FinderOverlayView
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import io.gallero.sdk.ui.view.mrz.configuration.MRZScannerConfigurationParams

import java.util.HashMap

import javax.inject.Inject

/** {@link Fragment} that controls all actions of MRZ scanner. For each UI element of this screen it
 * forwards all actions to corresponding methods of related presenter. */
class MRZCameraFragment : BaseFragment(), Navigable {

    /** Tag for use with fragment manager.*/
    companion object {
        const val TAG = "MRZCameraFragmentTAG"
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult. Its
         * setter is private, so outside code can read it but not change it.
         */
        var PERMISSIONS_REQUEST_CAMERA = 2726
            private set
    }

    /** Player for the success beep sound. */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Filled by mrzCameraComponent.inject in onCreate, so it must not be read before onCreate has
     * run.
     */
    @Inject
    lateinit var mrzCameraPresenter: MRZCameraPresenter

    /**
     * Also injected in onCreate, then handed to the presenter on every onStart.
     */
    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    /** Instance of {@link MRZCameraComponent} dagger component that provides needed dependencies for this
     *  {@link Fragment}. */
    private lateinit var mrzCameraComponent: MRZCameraComponent

    /** Instance of {@link MRZCameraView}.*/
    lateinit var mrzCameraView: MRZCameraView
    /**
     * Bound to the activity in onStart and unbound in onStop, so navigation events only reach the
     * activity while the fragment is started.
     */
    private val navigator = MRZCameraNavigator()

    /**
     * Stays empty unless setConfiguration is called. With an empty map, every branch guarded by
     * checkIfValuePresented is skipped and the layout defaults stay. Each value is cast with as to
     * the type its key expects, so a wrong type throws ClassCastException.
     */
    private var mrzCameraConfiguration: Map<String, Any> = HashMap()
    /**
     * Only SUCCESS_BEEP_ENABLED changes this, and that happens in onCreateView. onCreateView runs
     * before onStart, where the flag decides whether a player is created.
     */
    private var playSuccessBeep = true

    init {
        // Keeps the fragment instance across activity re-creation, so the configuration map, the
        // component and the injected fields survive.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NavigatorModule receives this fragment, and the SDK UI component supplies shared
        // dependencies. inject then fills both @Inject fields.
        mrzCameraComponent = DaggerMRZCameraComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
        mrzCameraComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with the activity's inflater rather than the inflater parameter. The !! throws
        // if the fragment has no activity. mrzCameraView must be assigned before
        // applyConfiguration, because every branch looks up child views inside it.
        val rootView: View = activity?.layoutInflater?.inflate(R.layout.fragment_mrz_camera, container, false)!!

        // Bind UI View variables:
        mrzCameraView = rootView.findViewById(R.id.mrzCameraView)

        // Configure UI elements of MRZCameraView:
        applyConfiguration()

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // The player is created only when the beep is enabled, so finishWithResult sees a null
        // player and finishes at once otherwise.
        if (playSuccessBeep) {
            mediaPlayer = MediaPlayer.create(context, R.raw.bleep)
        }
        // Binding comes before resume, and the use case is assigned before resume, so both are in
        // place when the presenter starts.
        navigator.bind(activity)
        mrzCameraPresenter.checkCameraPermissionUseCase = checkCameraPermissionUseCase
        mrzCameraPresenter.resume(mrzCameraView)
    }

    override fun onStop() {
        super.onStop()
        // The player is released and nulled on every stop. A later finishWithResult before the
        // next onStart therefore takes the immediate-finish path.
        if (playSuccessBeep) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
        // The presenter is paused before the navigator is unbound.
        mrzCameraPresenter.pause()
        navigator.unbind()
    }

    override fun getNavigator(): Navigator = navigator

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only this request code is handled. grantResults are not read; the presenter re-checks
        // the permission itself.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            mrzCameraPresenter.checkCameraPermission()
        }
    }

    /**
     * Sets MRZ Scanner UI configuration settings. Call this method before {@link #onCreateView} if you
     * want to apply all changes. (NOTE: use {@link MRZScannerConfigurationParams} keys to get all params of configuration).
     */
    fun setConfiguration(map: Map<String, Any>) {
        // Replaces the whole map rather than merging into it. The map is only read in
        // applyConfiguration during onCreateView, so a call after the view exists has no effect
        // until the view is created again.
        this.mrzCameraConfiguration = map
    }

    /**
     * Applies UI configuration settings to MRZ Scanner view.
     */
    private fun applyConfiguration() {
        // Visits every enum value. Each branch decides on its own whether a missing key means skip
        // or use a default.
        MRZScannerConfigurationParams.values().forEach { applyConfigurationValue(it) }
    }

    /**
     * Applies UI configuration setting to MRZ Scanner view.
     * @param value {@link MRZScannerConfigurationParams}
     */
    private fun applyConfigurationValue(value: MRZScannerConfigurationParams) {
        when (value) {
            // Boolean config changer:
            MRZScannerConfigurationParams.FLASH_ENABLED -> {
                checkIfValuePresented(value) {
                    mrzCameraPresenter.setFlashEnabled(mrzCameraConfiguration[value.key] as Boolean)
                }
            }
            MRZScannerConfigurationParams.SUCCESS_BEEP_ENABLED -> {
                checkIfValuePresented(value) {
                    playSuccessBeep = mrzCameraConfiguration[value.key] as Boolean
                }
            }

            // Enums config changer:
            MRZScannerConfigurationParams.ORIENTATION_LOCK_MODE -> {
                checkIfValuePresented(value) {
                    mrzCameraView.setCameraOrientationMode(mrzCameraConfiguration[value.key] as CameraOrientationMode)
                }
            }

            // Integer config changer:
            MRZScannerConfigurationParams.TOP_BAR_BACKGROUND_COLOR -> {
                checkIfValuePresented(value) {
                    // The same colour is applied to both the toolbar and the camera-permission
                    // panel.
                    mrzCameraView.findViewById<Toolbar>(R.id.cameraTopToolbar).setBackgroundColor(mrzCameraConfiguration[value.key] as Int)
                    mrzCameraView.findViewById<LinearLayout>(R.id.cameraPermissionView).setBackgroundColor(mrzCameraConfiguration[value.key] as Int)
                }
            }
            MRZScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR -> {
                // Unlike the other branches, this one always runs. With no key it falls back to
                // colorAccent, so button tints are set even for an empty map. context!! throws if
                // the fragment is detached.
                val topBarBtnColor: Int = if (mrzCameraConfiguration.containsKey(MRZScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR.key)) {
                    mrzCameraConfiguration[MRZScannerConfigurationParams.TOP_BAR_BUTTONS_COLOR.key] as Int
                } else {
                    ContextCompat.getColor(context!!, R.color.colorAccent)
                }
                mrzCameraView.findViewById<CheckableImageButton>(R.id.flash_icon).setColorFilter(topBarBtnColor)
                mrzCameraView.findViewById<TextView>(R.id.cancelBtn).setTextColor(topBarBtnColor)

                // Camera Permission view elements:
                mrzCameraView.findViewById<TextView>(R.id.camera_permission_description).setTextColor(topBarBtnColor)
                mrzCameraView.findViewById<Button>(R.id.enableCameraBtn).setTextColor(topBarBtnColor)
                mrzCameraView.findViewById<ImageView>(R.id.camera_permission_icon).setColorFilter(topBarBtnColor)
            }
            MRZScannerConfigurationParams.CAMERA_OVERLAY_COLOR -> {
                checkIfValuePresented(value) {
                    // One colour is applied to the four frames around the finder and to the finder
                    // overlay itself.
                    mrzCameraView.findViewById<FrameLayout>(R.id.topCameraOverlay).setBackgroundColor(mrzCameraConfiguration[value.key] as Int)
                    mrzCameraView.findViewById<FrameLayout>(R.id.leftCameraOverlay).setBackgroundColor(mrzCameraConfiguration[value.key] as Int)
                    mrzCameraView.findViewById<FrameLayout>(R.id.rightCameraOverlay).setBackgroundColor(mrzCameraConfiguration[value.key] as Int)
                    mrzCameraView.findViewById<FrameLayout>(R.id.bottomCameraOverlay).setBackgroundColor(mrzCameraConfiguration[value.key] as Int)

                    mrzCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).setOverlayColor(mrzCameraConfiguration[value.key] as Int)
                }
            }
            MRZScannerConfigurationParams.FINDER_LINE_COLOR -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).setStrokeColor(mrzCameraConfiguration[value.key] as Int)
                }
            }
            MRZScannerConfigurationParams.FINDER_TEXT_HINT_COLOR -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<TextView>(R.id.mrz_finder_description).setTextColor(mrzCameraConfiguration[value.key] as Int)
                }
            }
            MRZScannerConfigurationParams.FINDER_WIDTH -> {
                checkIfValuePresented(value) {
                    val finderOverlayView = mrzCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay)
                    val overlayViewLayoutParams = finderOverlayView.layoutParams
                    // Values are in the LayoutParams sense: pixels, or the negative
                    // MATCH_PARENT/WRAP_CONTENT constants. Assigning layoutParams back is what
                    // makes the view pick up the new size.
                    overlayViewLayoutParams.width = mrzCameraConfiguration[MRZScannerConfigurationParams.FINDER_WIDTH.key] as Int
                    finderOverlayView.layoutParams = overlayViewLayoutParams
                }
            }
            MRZScannerConfigurationParams.FINDER_HEIGHT -> {
                checkIfValuePresented(value) {
                    val finderOverlayView = mrzCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay)
                    val overlayViewLayoutParams = finderOverlayView.layoutParams
                    // Same pattern as the width branch, applied to the height.
                    overlayViewLayoutParams.height = mrzCameraConfiguration[MRZScannerConfigurationParams.FINDER_HEIGHT.key] as Int
                    finderOverlayView.layoutParams = overlayViewLayoutParams
                }
            }
            MRZScannerConfigurationParams.FINDER_LINE_WIDTH -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<FinderOverlayView>(R.id.finder_overlay).setStrokeWidth(mrzCameraConfiguration[value.key] as Int)
                }
            }

            // String config changer:
            MRZScannerConfigurationParams.CANCEL_BUTTON_TITLE -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<TextView>(R.id.cancelBtn).text = mrzCameraConfiguration[value.key] as String
                }
            }
            MRZScannerConfigurationParams.FINDER_TEXT_HINT -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<TextView>(R.id.mrz_finder_description).text = mrzCameraConfiguration[value.key] as String
                }
            }
            MRZScannerConfigurationParams.ENABLE_CAMERA_EXPLANATION_TEXT -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<TextView>(R.id.camera_permission_description).text = mrzCameraConfiguration[value.key] as String
                }
            }
            MRZScannerConfigurationParams.ENABLE_CAMERA_BUTTON_TITLE -> {
                checkIfValuePresented(value) {
                    mrzCameraView.findViewById<Button>(R.id.enableCameraBtn).text = mrzCameraConfiguration[value.key] as String
                }
            }
        }
    }

    /**
     * Runs the block only if the configuration contains the given key; returns true in that case, null otherwise.
     */
    private fun checkIfValuePresented(value: MRZScannerConfigurationParams, block: (Any) -> Unit) =
            mrzCameraConfiguration.containsKey(value.key).takeIf { it }?.apply {
                block(this)
            }

    /**
     * Requests the camera permission unless a rationale for it should be shown.
     */
    fun requestCameraPermission() {
        if (activity != null) {
            // When the system reports that a rationale should be shown, this returns without
            // requesting anything. The result of a request arrives in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CAMERA)
            }
        }
    }

    /**
     *  Sets the extracted MRZ result as the activity result and finishes the activity,
     *  after the success beep if it is enabled.
     *
     * @param mrzRecognitionResult {@link io.gallero.mrzscanner.model.MRZRecognitionResult} object that contains parsed MRZ fields array
     * after successful recognition of MRZ
     */
    fun finishWithResult(mrzRecognitionResult: MRZRecognitionResult) {
        if (playSuccessBeep && mediaPlayer != null) {
            // With the beep on and a media player at hand, the result is set and the activity
            // finished only when playback completes, so the sound is not cut off.
            mediaPlayer?.setOnCompletionListener {
                activity?.setResult(Activity.RESULT_OK, buildResultIntent(mrzRecognitionResult))
                activity?.finish()
            }
            mediaPlayer?.start()
        } else {
            // With the beep off or no player, the activity finishes at once with the result.
            activity?.setResult(Activity.RESULT_OK, buildResultIntent(mrzRecognitionResult))
            activity?.finish()
        }
    }

    /**
     * The recognition result is put under the extra "extractedFields". The cast to Parcelable
     * throws if the result object does not implement it.
     */
    private fun buildResultIntent(mrzRecognitionResult: MRZRecognitionResult): Intent = Intent().apply {
        putExtra("extractedFields", mrzRecognitionResult as Parcelable)
    }

    /**
     * Holds four nodes, each matching one kind of presenter navigation event. Each node calls a
     * method on the bound activity, typed as MRZScannerActivity.
     */
    private class MRZCameraNavigator : NodeNavigator<MRZScannerActivity>(List.list(
            cancelSnapping(), activateCameraPermission(), requestCameraPermission(), mrzCodeScanned())) {

        companion object {
            /**
             * Matches the presenter's cancel constant and ignores the event data, calling the
             * activity's cancel handler.
             */
            private fun cancelSnapping(): NavigationNode<MRZScannerActivity> = actionNode(anyOf(list<Any>(MRZCameraPresenter.NAVIGATE_CANCEL_SNAPPING)),
                    { activity, _ -> activity.onCancelScanning() })

            /**
             * Matches the permission-settings constant and asks the activity to open the
             * permission settings.
             */
            private fun activateCameraPermission(): NavigationNode<MRZScannerActivity> = actionNode(anyOf(list<Any>(MRZCameraPresenter.NAVIGATE_CAMERA_PERMISSION_SETTINGS)),
                    { activity, _ -> activity.openPermissionSettings() })

            /**
             * Matches the request-permission constant. The activity's requestCameraPermission is
             * the path into this fragment's permission request.
             */
            private fun requestCameraPermission(): NavigationNode<MRZScannerActivity> = actionNode(anyOf(list<Any>(MRZCameraPresenter.NAVIGATE_REQUEST_CAMERA_PERMISSION)),
                    { activity, _ -> activity.requestCameraPermission() })

            /**
             * Matches by type rather than by a constant, because the event carries data. The
             * MRZCodeScanned payload is cast back, and its recognition result goes to the
             * activity's finishWithResult.
             */
            private fun mrzCodeScanned() : NavigationNode<MRZScannerActivity> =
                    actionNode(
                            F<Any, Boolean> { it is MRZCameraPresenter.MRZCodeScanned },
                            { activity, data -> activity.finishWithResult((data as MRZCameraPresenter.MRZCodeScanned).mrzRecognitionResult) })
        }
    }
}
