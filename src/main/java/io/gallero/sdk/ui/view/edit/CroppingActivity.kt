package io.gallero.sdk.ui.view.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams
import java.io.Serializable
import java.util.HashMap

/**
 * The cropping screen. Start it with [newIntent], the page and a map of
 * `CroppingConfigurationParams` keys to values; it ends with `RESULT_OK` and the edited page under
 * the extra "page", or cancelled.
 */
class CroppingActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    companion object {
        const val CONFIGURATION_EXTRA = "croppingConfiguration"
        const val PAGE_EXTRA = "page"

        /** The Intent that opens the page with the given settings. */
        @JvmStatic
        fun newIntent(context: Context, page: Page, configuration: Map<String, Serializable>): Intent =
                Intent(context, CroppingActivity::class.java)
                        .putExtra(PAGE_EXTRA, page)
                        .putExtra(CONFIGURATION_EXTRA, HashMap(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the restored fragment keeps its configuration, so nothing is added
        // again.
        if (savedInstanceState == null) {
            @Suppress("UNCHECKED_CAST")
            val configuration = HashMap(intent.getSerializableExtra(CONFIGURATION_EXTRA) as Map<String, Any>? ?: emptyMap())
            // Replaces any value a caller put under "page". The !! requires the page extra that
            // newIntent always sets.
            configuration[CroppingConfigurationParams.PAGE.key] = intent.getParcelableExtra<Page>(PAGE_EXTRA)!!
            val fragment = EditPolygonFragment()
            fragment.setConfiguration(configuration)
            addFragment(android.R.id.content, fragment, EditPolygonFragment.TAG)
        }
    }

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    fun closeSnapping(finishEdit: EditPolygonPresenter.FinishEdit) {
        // The result reuses the PAGE_EXTRA key of the request.
        setResult(RESULT_OK, Intent().putExtra(PAGE_EXTRA, finishEdit.page))
        finish()
    }
}
