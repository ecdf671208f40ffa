/*
 * Runs the document-scanner camera screen. In onCreate it builds a Dagger component, which injects
 * the presenter and the permission use case. It then inflates the layout and pushes a
 * caller-supplied key/value map onto the presenter and onto the child widgets of the camera view.
 * The map is read only inside onCreateView, so setConfiguration has to come before the view is
 * created. onStart binds the navigator to the activity and resumes the presenter. onStop pauses
 * the presenter and then unbinds, the reverse order. A private NodeNavigator maps events that
 * match CameraPresenter constants, or CloseSnapping instances, to calls on
 * DocumentScannerActivity.
 */
package io.gallero.sdk.ui.view.camera

import android.Manifest
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import fj.F
import fj.data.List

import io.gallero.sdk.R
import io.gallero.sdk.ui.camera.ShutterButton
import io.gallero.sdk.ui.di.components.CameraComponent
import io.gallero.sdk.ui.di.components.DaggerCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.utils.CheckableImageButton
import io.gallero.sdk.ui.utils.CheckableTextView
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams
import io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.*
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase

import javax.inject.Inject

import net.syvodor.snap.camera.CameraPreviewMode
import net.syvodor.snap.ui.PolygonView

/**
 * Implements Navigable so that NavigatorModule(this) can obtain cameraNavigator through
 * getNavigator().
 */
class CameraFragment : BaseFragment(), Navigable {

    /**
     * Filled by cameraComponent.inject in onCreate, so it must not be touched before onCreate has
     * run.
     */
    @Inject
    lateinit var cameraPresenter: CameraPresenter

    /**
     * Assigned in onCreateView. applyConfiguration and onStart both dereference it, so it needs a
     * created view.
     */
    lateinit var cameraView: CameraView

    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    /**
     * Keys are the key strings of DocumentScannerConfigurationParams values. Each value is cast
     * with as to the type its parameter expects, so a Boolean stored where a Float is expected
     * throws ClassCastException while the view is being created.
     */
    private var cameraConfiguration: Map<String, Any> = HashMap()
    private lateinit var cameraComponent: CameraComponent

    /**
     * One navigator per fragment instance. Because the instance is retained, the navigator
     * outlives activity recreation and is re-bound in each onStart.
     */
    private val cameraNavigator: CameraNavigator = CameraNavigator()
    override fun getNavigator(): Navigator = cameraNavigator

    /**
     * Retaining the instance keeps the configuration map, component and presenter across activity
     * recreation. The map is never written to a Bundle, so without this the configuration would be
     * lost.
     */
    init {
        retainInstance = true
    }

    /**
     * With a retained instance this runs once per fragment instance, not once per activity. That
     * is why the injection and the ICameraView.State reset happen here rather than in
     * onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK UI component comes from the base class. NavigatorModule wraps this Navigable so
        // that the injected graph can reach cameraNavigator.
        cameraComponent = DaggerCameraComponent.builder()
                .sDKUIComponent(getSDKUIComponent<SDKUIComponent>(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
        cameraComponent.inject(this)
        ICameraView.State.reset()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflates through the activity's layoutInflater instead of the supplied inflater. If the
        // fragment is detached, activity is null, view becomes null, and the next line's !!
        // throws.
        val view: View? = activity?.layoutInflater?.inflate(R.layout.fragment_camera, container, false)
        cameraView = view!!.findViewById(R.id.cameraView)
        // Must run after cameraView is assigned, because every branch looks up children of it. It
        // runs on every view creation, so after recreation the retained map is applied again to
        // the new widgets.
        applyConfiguration()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Binding first means the navigator already holds the activity when resume() starts the
        // presenter. The use case is handed over again on each start, before resume.
        cameraNavigator.bind(activity)
        cameraPresenter.setCheckCameraPermissionUseCase(checkCameraPermissionUseCase)
        cameraPresenter.resume(cameraView)
    }

    /**
     * Reverse of onStart: the presenter is paused while the navigator is still bound, and only
     * then is the activity released.
     */
    override fun onStop() {
        super.onStop()
        cameraPresenter.pause()
        cameraNavigator.unbind()
    }

    /**
     * Only replaces the map. Nothing is applied until the next onCreateView calls
     * applyConfiguration.
     */
    fun setConfiguration(map: Map<String, Any>) {
        cameraConfiguration = map
    }

    /**
     * Walks every enum value in declaration order. Most branches go through checkIfValuePresented,
     * so absent keys leave layout defaults untouched. Values with no branch fall through to the
     * empty else.
     */
    private fun applyConfiguration() {
        DocumentScannerConfigurationParams.values().forEach {
            when (it) {
                AUTO_SNAPPING_ENABLED -> checkIfValuePresented(it, {
                    cameraPresenter.setAutoSnappingEnabled(cameraConfiguration[it.key] as Boolean)
                })
                FLASH_ENABLED -> checkIfValuePresented(it, {
                    cameraPresenter.setFlashEnabled(cameraConfiguration[it.key] as Boolean)
                })
                MULTI_PAGE_ENABLED -> checkIfValuePresented(it, {
                    cameraPresenter.setMultiPageEnabled(cameraConfiguration[it.key] as Boolean)
                })
                AUTO_SNAPPING_SENSITIVITY -> checkIfValuePresented(it, {
                    cameraView.setAutosnappingSensitivity(cameraConfiguration[it.key] as Float)
                })
                CAMERA_PREVIEW_MODE -> checkIfValuePresented(it, {
                    cameraView.setCameraPreviewMode(cameraConfiguration[it.key] as CameraPreviewMode)
                })
                ORIENTATION_LOCK_MODE -> checkIfValuePresented(it, {
                    cameraView.setCameraOrientationMode(cameraConfiguration[it.key] as CameraOrientationMode)
                })
                IGNORE_BAD_ASPECT_RATIO -> checkIfValuePresented(it, {
                    cameraView.setIgnoreBadAspectRatio(cameraConfiguration[it.key] as Boolean)
                })
                ACCEPTED_ANGLE_SCORE -> checkIfValuePresented(it, {
                    cameraView.setAcceptedAngleScore(cameraConfiguration[it.key] as Double)
                })
                ACCEPTED_SIZE_SCORE -> checkIfValuePresented(it, {
                    cameraView.setAcceptedSizeScore(cameraConfiguration[it.key] as Double)
                })
                IMAGE_SCALE -> checkIfValuePresented(it, {
                    cameraPresenter.setImageScale(cameraConfiguration[it.key] as Float)
                })
                POLYGON_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<PolygonView>(R.id.polygonView)
                            .setStrokeColor(cameraConfiguration[it.key] as Int)
                })
                // The OK color also tints the indeterminate progress spinner. SRC_IN replaces the
                // drawable's color but keeps its alpha.
                POLYGON_COLOR_OK -> checkIfValuePresented(it, {
                    val progressBarDrawable = cameraView.findViewById<ProgressBar>(R.id.progressView)
                            .indeterminateDrawable
                    progressBarDrawable.setColorFilter(
                            cameraConfiguration[it.key] as Int, PorterDuff.Mode.SRC_IN)
                    cameraView.findViewById<PolygonView>(R.id.polygonView)
                            .setStrokeColorOK(cameraConfiguration[it.key] as Int)
                })
                POLYGON_LINE_WIDTH -> checkIfValuePresented(it, {
                    cameraView.findViewById<PolygonView>(R.id.polygonView)
                            .setStrokeWidth(cameraConfiguration[it.key] as Int)
                })
                POLYGON_BACKGROUND_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<PolygonView>(R.id.polygonView)
                            .setFillColor(cameraConfiguration[it.key] as Int)
                })
                POLYGON_BACKGROUND_COLOR_OK -> checkIfValuePresented(it, {
                    cameraView.findViewById<PolygonView>(R.id.polygonView)
                            .setFillColorOK(cameraConfiguration[it.key] as Int)
                })
                SHUTTER_BUTTON_AUTO_OUTER_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                            .setShutterButtonAutoOuterColor(cameraConfiguration[it.key] as Int)
                })
                SHUTTER_BUTTON_AUTO_INNER_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                            .setShutterButtonAutoInnerColor(cameraConfiguration[it.key] as Int)
                })
                SHUTTER_BUTTON_MANUAL_OUTER_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                            .setShutterButtonManualOuterColor(cameraConfiguration[it.key] as Int)
                })
                SHUTTER_BUTTON_MANUAL_INNER_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                            .setShutterButtonManualInnerColor(cameraConfiguration[it.key] as Int)
                })
                // The hint background must be a GradientDrawable or the cast throws. mutate()
                // gives this view its own drawable state, so drawables from the same resource
                // elsewhere keep their color. Two equal color stops turn the gradient into a solid
                // fill.
                USER_GUIDANCE_BACKGROUND_COLOR -> checkIfValuePresented(it, {
                    val gradientDrawable: GradientDrawable =
                            cameraView.findViewById<TextView>(R.id.hint)
                                    .background as GradientDrawable

                    val color = cameraConfiguration[it.key] as Int
                    val newColors = intArrayOf(color, color)
                    val drawable: GradientDrawable = gradientDrawable.mutate() as GradientDrawable
                    drawable.colors = newColors
                })
                USER_GUIDANCE_TEXT_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<TextView>(R.id.hint)
                            .setTextColor(cameraConfiguration[it.key] as Int)
                })
                TOP_BAR_BACKGROUND_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<Toolbar>(R.id.cameraTopToolbar)
                            .setBackgroundColor(cameraConfiguration[it.key] as Int)
                })
                // Both enum values reach this branch, so the block runs twice per
                // applyConfiguration and always runs, even with neither key set. Each color
                // missing from the map falls back to a resource color. Example: with only an
                // active color of red, checked or pressed buttons turn red and unchecked ones use
                // camera_tool_button_color_inactive.
                TOP_BAR_BUTTONS_ACTIVE_COLOR, TOP_BAR_BUTTONS_INACTIVE_COLOR -> {
                    val activeColor: Int = if (cameraConfiguration
                                    .containsKey(TOP_BAR_BUTTONS_ACTIVE_COLOR.key)) {
                        cameraConfiguration[TOP_BAR_BUTTONS_ACTIVE_COLOR.key] as Int
                    } else {
                        ContextCompat.getColor(context!!, R.color.colorAccent)
                    }
                    val inactiveColor: Int = if (cameraConfiguration
                                    .containsKey(TOP_BAR_BUTTONS_INACTIVE_COLOR.key)) {
                        cameraConfiguration[TOP_BAR_BUTTONS_INACTIVE_COLOR.key] as Int
                    } else {
                        ContextCompat.getColor(context!!, R.color.camera_tool_button_color_inactive)
                    }
                    // The first matching state set wins. Pressed or checked gives activeColor, and
                    // the -state_checked entry gives inactiveColor to anything unchecked.
                    val colorStateList = ColorStateList(arrayOf(
                            intArrayOf(android.R.attr.state_pressed),
                            intArrayOf(android.R.attr.state_checked),
                            intArrayOf(-android.R.attr.state_checked)),
                            intArrayOf(activeColor, activeColor, inactiveColor))
                    cameraView.findViewById<CheckableImageButton>(R.id.flash_icon)
                            .setColorFilter(colorStateList)
                    cameraView.findViewById<CheckableTextView>(R.id.flash_text_view)
                            .setTextColor(colorStateList)
                    cameraView.findViewById<CheckableImageButton>(R.id.automatic_icon)
                            .setColorFilter(colorStateList)
                    cameraView.findViewById<CheckableTextView>(R.id.automatic_text)
                            .setTextColor(colorStateList)
                    cameraView.findViewById<CheckableImageButton>(R.id.multi_page_icon)
                            .setColorFilter(colorStateList)
                    cameraView.findViewById<CheckableTextView>(R.id.multi_page_text)
                            .setTextColor(colorStateList)
                }
                // The same color is applied to the permission prompt container, so it matches the
                // bottom bar.
                BOTTOM_BAR_BACKGROUND_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<Toolbar>(R.id.camera_bottom_toolbar)
                            .setBackgroundColor(cameraConfiguration[it.key] as Int)
                    cameraView.findViewById<LinearLayout>(R.id.cameraPermissionView)
                            .setBackgroundColor(cameraConfiguration[it.key] as Int)
                })
                BOTTOM_BAR_BUTTONS_COLOR -> checkIfValuePresented(it, {
                    val color = cameraConfiguration[it.key] as Int
                    cameraView.findViewById<TextView>(R.id.saveBtn).setTextColor(color)
                    // compoundDrawables returns four slots, left, top, right and bottom, and unset
                    // slots are null, hence the let.
                    cameraView.findViewById<TextView>(R.id.saveBtn)
                            .compoundDrawables.forEach {
                        it?.let { it.setColorFilter(color, PorterDuff.Mode.SRC_IN) }
                    }
                    cameraView.findViewById<TextView>(R.id.cancelBtn).setTextColor(color)
                    cameraView.findViewById<TextView>(R.id.camera_permission_description).setTextColor(color)
                    cameraView.findViewById<Button>(R.id.enableCameraBtn).setTextColor(color)
                    cameraView.findViewById<ImageView>(R.id.camera_permission_icon).setColorFilter(color)

                })
                CAMERA_BACKGROUND_COLOR -> checkIfValuePresented(it, {
                    cameraView.findViewById<RelativeLayout>(R.id.cameraHolder)
                            .setBackgroundColor(cameraConfiguration[it.key] as Int)
                })
                // true gives GONE, so the button also gives up its layout space. false forces
                // VISIBLE, even if the layout hid it.
                MULTI_PAGE_BUTTON_HIDDEN -> checkIfValuePresented(it, {
                    val hide = cameraConfiguration[it.key] as Boolean
                    cameraView.findViewById<CheckableFrameLayout>(R.id.multiPageBtn)
                            .visibility = if (hide) View.GONE else View.VISIBLE
                })
                FLASH_BUTTON_HIDDEN -> checkIfValuePresented(it, {
                    val hide: Boolean = cameraConfiguration[it.key] as Boolean
                    cameraView.findViewById<CheckableFrameLayout>(R.id.flashBtn)
                            .visibility = if (hide) View.GONE else View.VISIBLE
                })
                AUTO_SNAPPING_BUTTON_HIDDEN -> checkIfValuePresented(it, {
                    val hide: Boolean = cameraConfiguration[it.key] as Boolean
                    cameraView.findViewById<CheckableFrameLayout>(R.id.autoSnapBtn)
                            .visibility = if (hide) View.GONE else View.VISIBLE
                })
                CANCEL_BUTTON_TITLE -> checkIfValuePresented(it, {
                    cameraView.findViewById<TextView>(R.id.cancelBtn)
                            .text = cameraConfiguration[it.key] as String

                })
                // The text is stored on cameraView's property rather than set on a widget here.
                PAGE_COUNTER_BUTTON_TITLE -> checkIfValuePresented(it, {
                    cameraView.pageText = cameraConfiguration[it.key] as String
                })
                // Each hint string is assigned to a property of cameraView, not written into the
                // hint TextView here.
                TEXT_HINT_OK -> checkIfValuePresented(it, {
                    cameraView.hintDontMove = cameraConfiguration[it.key] as String
                })
                TEXT_HINT_TOO_SMALL -> checkIfValuePresented(it, {
                    cameraView.hintTooSmall = cameraConfiguration[it.key] as String
                })
                TEXT_HINT_BAD_ANGLES -> checkIfValuePresented(it, {
                    cameraView.hintBadAngles = cameraConfiguration[it.key] as String
                })
                TEXT_HINT_BAD_ASPECT_RATIO -> checkIfValuePresented(it, {
                    cameraView.hintBadAspectRatio = cameraConfiguration[it.key] as String
                })
                TEXT_HINT_NOTHING_DETECTED -> checkIfValuePresented(it, {
                    cameraView.hintNothingDetected = cameraConfiguration[it.key] as String
                })
                TEXT_HINT_TOO_NOISY -> checkIfValuePresented(it, {
                    cameraView.hintTooNoisy = cameraConfiguration[it.key] as String
                })
                TEXT_HINT_TOO_DARK -> checkIfValuePresented(it, {
                    cameraView.hintTooDark = cameraConfiguration[it.key] as String
                })
                MULTI_PAGE_BUTTON_TITLE -> checkIfValuePresented(it, {
                    cameraView.findViewById<CheckableTextView>(R.id.multi_page_text)
                            .text = cameraConfiguration[it.key] as String
                })
                FLASH_BUTTON_TITLE -> checkIfValuePresented(it, {
                    cameraView.findViewById<CheckableTextView>(R.id.flash_text_view)
                            .text = cameraConfiguration[it.key] as String
                })
                AUTO_SNAPPING_BUTTON_TITLE -> checkIfValuePresented(it, {
                    cameraView.findViewById<CheckableTextView>(R.id.automatic_text)
                            .text = cameraConfiguration[it.key] as String
                })

                ENABLE_CAMERA_EXPLANATION_TEXT -> checkIfValuePresented(it, {
                    cameraView.findViewById<TextView>(R.id.camera_permission_description)
                            .text = cameraConfiguration[it.key] as String
                })

                ENABLE_CAMERA_BUTTON_TITLE -> checkIfValuePresented(it, {
                    cameraView.findViewById<Button>(R.id.enableCameraBtn)
                            .text = cameraConfiguration[it.key] as String
                })
                else -> { }
            }
        }
    }

    // Runs the block only if the configuration contains a value for the given parameter.
    private fun checkIfValuePresented(it: DocumentScannerConfigurationParams,
                                      block: Any.() -> Unit): Boolean? {
        // Turning false into null lets ?.also skip the block. The result is true when the block
        // ran and null when the key is missing, never false. The block gets the Boolean as its
        // receiver, which the callers ignore. Example: with the key absent, containsKey gives
        // false, hasKey becomes null, and the call returns null without running the block.
        var hasKey: Boolean? = cameraConfiguration.containsKey(it.key)
        if (hasKey == false) hasKey = null

        return hasKey?.also { block(it) }
    }

    /**
     * Reacts only to this fragment's own request code. grantResults is not read; the presenter
     * re-checks the permission itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            cameraPresenter.checkCameraPermission()
        }
    }

    /**
     * Does nothing when the fragment has no activity. When Android reports that a rationale should
     * be shown, no request is made here either. Going through the fragment's requestPermissions
     * sends the answer to onRequestPermissionsResult above.
     */
    fun requestCameraPermission() {
        if (activity != null) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CAMERA)
            }
        }
    }

    companion object {

        /**
         * Must stay equal between requestPermissions and the check in onRequestPermissionsResult,
         * or results are ignored.
         */
        val PERMISSIONS_REQUEST_CAMERA = 2727
        const val TAG = "CameraFragmentTAG"

    }

    /**
     * Four nodes, each pairing a predicate over an incoming event with an action on the bound
     * DocumentScannerActivity.
     */
    private class CameraNavigator : NodeNavigator<DocumentScannerActivity>(
            List.list(
                    cancelSnapping(),
                    closeSnapping(),
                    activateCameraPermission(),
                    requestCameraPermission())
    ) {
        companion object {
            /**
             * Matches the single NAVIGATE_CANCEL_SNAPPING value and ignores the event payload.
             */
            private fun cancelSnapping(): NodeNavigator.NavigationNode<DocumentScannerActivity> =
                    Nodes.actionNode<DocumentScannerActivity>(
                            Nodes.anyOf(List.list<Any>(CameraPresenter.NAVIGATE_CANCEL_SNAPPING)),
                            { activity, _ -> activity.onCancelSnapping() }
                    )

            /**
             * Uses a type check instead of anyOf because the event is a CloseSnapping instance
             * whose data is passed on. The cast only runs after the predicate has matched that
             * type.
             */
            private fun closeSnapping(): NodeNavigator.NavigationNode<DocumentScannerActivity> =
                    Nodes.actionNode<DocumentScannerActivity>(
                            F<Any, Boolean> { it is CameraPresenter.CloseSnapping },
                            { activity, event ->
                                activity.closeSnapping(event as CameraPresenter.CloseSnapping)
                            })

            /**
             * Matches NAVIGATE_CAMERA_PERMISSION_SETTINGS and asks the activity to open the
             * permission settings.
             */
            private fun activateCameraPermission(): NodeNavigator.NavigationNode<DocumentScannerActivity> =
                    Nodes.actionNode<DocumentScannerActivity>(
                            Nodes.anyOf(List.list<Any>(CameraPresenter.NAVIGATE_CAMERA_PERMISSION_SETTINGS)),
                            { activity, _ -> activity.openCameraPermissionSettings() }
                    )

            /**
             * Matches NAVIGATE_REQUEST_CAMERA_PERMISSION and delegates the request to the
             * activity.
             */
            private fun requestCameraPermission(): NodeNavigator.NavigationNode<DocumentScannerActivity> =
                    Nodes.actionNode<DocumentScannerActivity>(
                            Nodes.anyOf(List.list<Any>(CameraPresenter.NAVIGATE_REQUEST_CAMERA_PERMISSION)),
                            { activity, _ -> activity.requestCameraPermission() }
                    )


        }

    }

}
