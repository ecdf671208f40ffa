/*
 * Navigator action that tells the activity to open camera permission settings and ignores its data
 * argument.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.ui.utils.navigator.Nodes

internal object OpenPermissionSettings : Nodes.Action2<DocumentScannerActivity, Any?> {
    override fun call(activity: DocumentScannerActivity, unused: Any?) {
        activity.openCameraPermissionSettings()
    }
}
