/*
 * Hosts the camera fragment for document scanning and turns its outcomes into the activity result.
 * onCreate hands the configuration map from the start intent to a new CameraFragment. The public
 * methods later end the screen as cancelled or with the pages, open the app's system settings, or
 * forward a permission request to that fragment.
 */
package io.gallero.sdk.ui.view.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

/**
 * The document scanner screen. Start it with [newIntent] and a map of
 * `DocumentScannerConfigurationParams` keys to values; it ends with `RESULT_OK` and the snapped
 * pages (`io.gallero.sdk.persistence.Page`) under the extra "snappedPages", or cancelled.
 */
class DocumentScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    companion object {
        const val CONFIGURATION_EXTRA = "documentScannerConfiguration"
        const val SNAPPED_PAGES_EXTRA = "snappedPages"

        /** The Intent that starts the screen with the given settings. */
        @JvmStatic
        fun newIntent(context: Context, configuration: Map<String, Serializable>): Intent =
                Intent(context, DocumentScannerActivity::class.java).putExtra(CONFIGURATION_EXTRA, HashMap(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            val fragment = CameraFragment()
            @Suppress("UNCHECKED_CAST")
            (intent.getSerializableExtra(CONFIGURATION_EXTRA) as Map<String, Any>?)?.let { fragment.setConfiguration(it) }
            addFragment(android.R.id.content, fragment, CameraFragment.TAG)
        }
    }

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    fun onCancelSnapping() {
        setResult(RESULT_CANCELED)
        finish()
    }

    fun closeSnapping(closeSnapping: CameraPresenter.CloseSnapping) {
        // Copied into an ArrayList because the extra must be one.
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(SNAPPED_PAGES_EXTRA, ArrayList(closeSnapping.pages)))
        finish()
    }

    fun openCameraPermissionSettings() {
        // A package URI naming this app opens its details page in the system settings, where the
        // camera permission can be granted.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /**
     * Finds the fragment by the tag it was added under in onCreate.
     */
    fun requestCameraPermission() {
        (fragmentManager.findFragmentByTag(CameraFragment.TAG) as CameraFragment).requestCameraPermission()
    }
}
