/*
 * Navigator action that asks the activity to request camera permission and leaves its data
 * argument unused.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.ui.utils.navigator.Nodes

internal object RequestCameraPermission : Nodes.Action2<DocumentScannerActivity, Any?> {
    override fun call(activity: DocumentScannerActivity, unused: Any?) {
        activity.requestCameraPermission()
    }
}
