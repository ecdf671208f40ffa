/*
 * Singleton navigator action that calls the activity's onCancelSnapping and ignores its data
 * argument.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.ui.utils.navigator.Nodes

internal object CancelSnappingAction : Nodes.Action2<DocumentScannerActivity, Any?> {

    override fun call(activity: DocumentScannerActivity, data: Any?) {
        activity.onCancelSnapping()
    }

}
