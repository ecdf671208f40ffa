/*
 * Hosts the polygon-editing screen: onCreate builds a DI component and injects the presenter,
 * onCreateView inflates the layout and applies a caller-supplied option map to its views, and
 * onViewCreated hands the polygon view to the presenter. The option map must be set through
 * setConfiguration before the view is created, because it is read only in onCreateView. The
 * private navigator maps presenter events to actions on the hosting CroppingActivity: a FinishEdit
 * event calls closeSnapping with that event, and an event matched by anyOf("CANCEL") finishes the
 * activity. The navigator is bound in onStart and unbound in onStop.
 */
package io.gallero.sdk.ui.view.edit

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import fj.F
import fj.data.List
import io.gallero.sdk.R
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.di.components.DaggerEditPolygonComponent
import io.gallero.sdk.ui.di.components.EditPolygonComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.edit.EditPolygonPresenter.FinishEdit
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams
import javax.inject.Inject
import net.syvodor.snap.ui.EditPolygonImageView

class EditPolygonFragment : BaseFragment(), Navigable {
    private val navigator = EditPolygonNavigator()
    /**
     * Starts empty, so if setConfiguration is never called every option is skipped and the
     * layout's defaults stay. Each value is cast by key to Page, Int or String in
     * applyConfiguration, so a value of another type throws ClassCastException when the view is
     * created.
     */
    private var editPolygonConfiguration: Map<String, Any>  = HashMap()

    private lateinit var ediPolygonView: EditPolygonView
    @Inject
    lateinit var editPolygonPresenter: EditPolygonPresenter
    private lateinit var editPolygonComponent: EditPolygonComponent
    private lateinit var fragmentView: View

    /**
     * A retained fragment keeps this instance across configuration changes, including the option
     * map and the injected presenter. onCreateView still runs again, so the same map is applied to
     * each new view.
     */
    init {
        retainInstance = true
    }

    override fun getNavigator(): Navigator {
        return navigator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The component combines the SDK UI component with a NavigatorModule wrapping this
        // fragment. It must be built and injected before editPolygonPresenter is read, which first
        // happens in onCreateView.
        editPolygonComponent = DaggerEditPolygonComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
        editPolygonComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_edit_polygon, container, false)
        ediPolygonView = fragmentView.findViewById(R.id.polygonView)
        // Runs after inflation because every branch looks views up in fragmentView. It also runs
        // before onViewCreated, so a configured page reaches the presenter before resume.
        applyConfiguration()
        return fragmentView
    }

    private fun applyConfiguration() {
        // Walks every enum constant, and each branch acts only if its key is in the map. For
        // example, a map holding only the POLYGON_LINE_WIDTH key with value 3 results in one
        // setEdgeWidth(3.0f) call on the image view and nothing else.
        for (value in CroppingConfigurationParams.values()) {
            when (value) {
                CroppingConfigurationParams.PAGE -> value.checkIfValuePresented {
                    editPolygonPresenter.setPage(editPolygonConfiguration.get(value.key) as Page)
                }
                CroppingConfigurationParams.POLYGON_COLOR -> value.checkIfValuePresented {
                    val image = fragmentView.findViewById<EditPolygonImageView>(R.id.image)
                    image.setEdgeColor(editPolygonConfiguration.get(value.key) as Int)
                }
                CroppingConfigurationParams.POLYGON_COLOR_MAGNETIC -> value.checkIfValuePresented {
                    val image = fragmentView.findViewById<EditPolygonImageView>(R.id.image)
                    image.setEdgeColorOnLine(editPolygonConfiguration.get(value.key) as Int)
                }
                CroppingConfigurationParams.POLYGON_LINE_WIDTH -> value.checkIfValuePresented {
                    val image = fragmentView.findViewById<EditPolygonImageView>(R.id.image)
                    image.setEdgeWidth((editPolygonConfiguration.get(value.key) as Int).toFloat())
                }
                CroppingConfigurationParams.TOP_BAR_BACKGROUND_COLOR -> value.checkIfValuePresented {
                    val topBar = fragmentView.findViewById<RelativeLayout>(R.id.top_bar)
                    topBar.setBackgroundColor(editPolygonConfiguration.get(value.key) as Int)
                }
                // One colour is applied to both the cancel and done buttons.
                CroppingConfigurationParams.TOP_BAR_BUTTONS_COLOR -> value.checkIfValuePresented {
                    val cancelButton = fragmentView.findViewById<TextView>(R.id.cancel)
                    cancelButton.setTextColor(editPolygonConfiguration.get(value.key) as Int)
                    val doneButton = fragmentView.findViewById<TextView>(R.id.done)
                    doneButton.setTextColor(editPolygonConfiguration.get(value.key) as Int)
                }
                CroppingConfigurationParams.BOTTOM_BAR_BACKGROUND_COLOR -> value.checkIfValuePresented {
                    val bottomBar = fragmentView.findViewById<RelativeLayout>(R.id.bottomBar)
                    bottomBar.setBackgroundColor(editPolygonConfiguration.get(value.key) as Int)
                }
                // SRC_IN tints the progress bar's spinner drawable with the colour while keeping
                // the drawable's shape. The same colour is also applied to the rotate button's
                // text.
                CroppingConfigurationParams.BOTTOM_BAR_BUTTONS_COLOR -> value.checkIfValuePresented {
                    val progressBar = fragmentView.findViewById<ProgressBar>(R.id.progress)
                    val drawable = progressBar.indeterminateDrawable
                    drawable.setColorFilter(editPolygonConfiguration.get(value.key) as Int, PorterDuff.Mode.SRC_IN)
                    val rotateButton = fragmentView.findViewById<TextView>(R.id.rotate)
                    rotateButton.setTextColor(editPolygonConfiguration.get(value.key) as Int)
                }
                CroppingConfigurationParams.BACKGROUND_COLOR -> value.checkIfValuePresented {
                    val background = fragmentView.findViewById<RelativeLayout>(R.id.backgroundView)
                    background.setBackgroundColor(editPolygonConfiguration.get(value.key) as Int)
                }
                CroppingConfigurationParams.CANCEL_BUTTON_TITLE -> value.checkIfValuePresented {
                    val cancelButton = fragmentView.findViewById<TextView>(R.id.cancel)
                    cancelButton.setText(editPolygonConfiguration.get(value.key) as String)
                }
                CroppingConfigurationParams.ROTATE_BUTTON_TITLE-> value.checkIfValuePresented {
                    val rotateButton = fragmentView.findViewById<TextView>(R.id.rotate)
                    rotateButton.setText(editPolygonConfiguration.get(value.key) as String)
                }
                CroppingConfigurationParams.DONE_BUTTON_TITLE -> value.checkIfValuePresented {
                    val doneButton = fragmentView.findViewById<TextView>(R.id.done)
                    doneButton.setText(editPolygonConfiguration.get(value.key) as String)
                }
            }
        }
    }

    // Runs the block only when the configuration contains this key; returns null otherwise.
    private fun CroppingConfigurationParams.checkIfValuePresented(block: (value : Any) -> Unit) : Boolean? {
        // The block runs through apply on the Boolean true, so its argument is that Boolean and
        // not the configured value, which is why each branch reads the map itself.
        // applyConfiguration ignores the returned true or null.
        val value = editPolygonConfiguration.containsKey(this.key)
        if (value) {
            return value.apply(block)
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is resumed with the polygon view only after the options are applied. It is
        // paired with pause in onDestroyView, so each view instance gets one resume and one pause.
        editPolygonPresenter.resume(ediPolygonView)
    }

    override fun onStart() {
        super.onStart()
        // The navigator holds the activity only between onStart and onStop, which matches the
        // unbind call in onStop.
        navigator.bind(this.activity)
    }

    override fun onStop() {
        navigator.unbind()
        super.onStop()
    }

    override fun onDestroyView() {
        editPolygonPresenter.pause()
        super.onDestroyView()
    }

    /**
     * Stores the map as given. A call made after the view exists has no visible effect until
     * onCreateView runs again.
     */
    fun setConfiguration(map : Map<String, Any>) {
        this.editPolygonConfiguration = map
    }

    /**
     * The nodes are listed in this order: closeEditing, then cancel.
     */
    private class EditPolygonNavigator: NodeNavigator<CroppingActivity>(List.list(
                    closeEditing(),
                    cancel()
            )) {
        companion object {
            /**
             * The predicate is a type check on FinishEdit, so the cast of data in the action
             * matches what the predicate accepted.
             */
            private fun closeEditing(): NodeNavigator.NavigationNode<CroppingActivity> = Nodes.actionNode(
                    F { event: Any? -> event is FinishEdit },
                    { activity, data -> activity.closeSnapping(data as FinishEdit) }
            )

            private fun cancel(): NodeNavigator.NavigationNode<CroppingActivity> = Nodes.actionNode(
                    Nodes.anyOf(List.list("CANCEL")), { activity, _ -> activity.finish() }
            )
        }
    }

    companion object {
        const val TAG = "EditPolygonFragmentTAG"
    }

}
