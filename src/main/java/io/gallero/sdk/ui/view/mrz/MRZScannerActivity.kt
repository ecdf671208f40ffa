/*
 * Hosts the MRZ camera screen: newIntent packs the configuration map into the starting Intent, and
 * onCreate hands that map to a fresh MRZCameraFragment added under its tag. Later calls look the
 * fragment up by the same tag and forward permission requests and results to it, so they only work
 * once it has been added. Cancelling sets RESULT_CANCELED and finishes the activity.
 */
package io.gallero.sdk.ui.view.mrz

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity
import java.io.Serializable
import java.util.HashMap

/**
 * The MRZ scanner screen. Start it with [newIntent] and a map of `MRZScannerConfigurationParams`
 * keys to values; it ends with `RESULT_OK` and the [MRZRecognitionResult] under the extra
 * "extractedFields", or cancelled.
 */
class MRZScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    companion object {
        /**
         * Key of the configuration map in the Intent; newIntent writes it and onCreate reads it
         * back.
         */
        const val CONFIGURATION_EXTRA = "mrzScannerConfiguration"

        /** The Intent that starts the screen with the given settings. */
        @JvmStatic
        fun newIntent(context: Context, configuration: Map<String, Serializable>): Intent =
                Intent(context, MRZScannerActivity::class.java).putExtra(CONFIGURATION_EXTRA, HashMap(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start, because after recreation the fragment manager restores the
        // fragment already added, and adding another would put a second one on screen.
        if (savedInstanceState == null) {
            val fragment = MRZCameraFragment()
            @Suppress("UNCHECKED_CAST")
            (intent.getSerializableExtra(CONFIGURATION_EXTRA) as Map<String, Any>?)?.let { fragment.setConfiguration(it) }
            addFragment(android.R.id.content, fragment, MRZCameraFragment.TAG)
        }
    }

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    /**
     * Looked up by tag on each use instead of kept in a field, so it finds the restored instance
     * after recreation; it throws if used before onCreate has added the fragment.
     */
    private val fragment: MRZCameraFragment
        get() = fragmentManager.findFragmentByTag(MRZCameraFragment.TAG) as MRZCameraFragment

    fun requestCameraPermission() = fragment.requestCameraPermission()

    fun finishWithResult(result: MRZRecognitionResult) = fragment.finishWithResult(result)

    fun onCancelScanning() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Opens the system details screen for this app, where its permissions can be changed.
     */
    fun openPermissionSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }
}
