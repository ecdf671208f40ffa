/*
 * Hosts BarcodeCameraFragment in the content root. On first creation it passes the configuration
 * map from the intent to the fragment. The public methods either forward to that fragment, looked
 * up by its tag, or finish the screen. It exposes the parent SDKUIComponent to the fragments.
 */
package io.gallero.sdk.ui.view.barcode

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.barcode.configuration.BarcodeScannerConfiguration
import io.gallero.sdk.ui.view.base.BaseActivity
import java.util.HashMap

/**
 * The barcode scanner screen. Start it with [newIntent]; it ends with `RESULT_OK` and the
 * [BarcodeScanningResult] under the extra "scannedBarcode", or cancelled.
 */
class BarcodeScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    companion object {
        /**
         * newIntent puts the configuration under this key, and onCreate reads it back.
         */
        const val CONFIGURATION_EXTRA = "barcodeScannerConfiguration"

        /** The Intent that starts the screen with the given settings. */
        @JvmStatic
        fun newIntent(context: Context, configuration: BarcodeScannerConfiguration): Intent =
                Intent(context, BarcodeScannerActivity::class.java)
                        .putExtra(CONFIGURATION_EXTRA, HashMap(configuration.barcodeCameraConfiguration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager has already restored the fragment, so adding another
        // one would produce a duplicate.
        if (savedInstanceState == null) {
            val fragment = BarcodeCameraFragment()
            // If the extra is missing, the cast yields null and setConfiguration is never called.
            @Suppress("UNCHECKED_CAST")
            (intent.getSerializableExtra(CONFIGURATION_EXTRA) as Map<String, Any?>?)?.let { fragment.setConfiguration(it) }
            addFragment(android.R.id.content, fragment, BarcodeCameraFragment.TAG)
        }
    }

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    /**
     * Found by tag on every access. If the fragment has not been added yet, the cast throws.
     */
    private val fragment: BarcodeCameraFragment
        get() = fragmentManager.findFragmentByTag(BarcodeCameraFragment.TAG) as BarcodeCameraFragment

    fun requestCameraPermission() = fragment.requestCameraPermission()

    fun finishWithResult(result: BarcodeScanningResult) = fragment.finishWithResult(result)

    /**
     * Ends the screen as cancelled without passing any data back.
     */
    fun onCancelScanning() {
        setResult(RESULT_CANCELED)
        finish()
    }

    fun openPermissionSettings() {
        // Opens the system details page for this app by using a "package:" URI built from its own
        // package name.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }
}
