/*
 * Navigator action that forwards a close-snapping event to the activity.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.ui.utils.navigator.Nodes

internal object CloseSnappingAction : Nodes.Action2<DocumentScannerActivity, Any?> {

    override fun call(activity: DocumentScannerActivity, data: Any?) {
        // Throws if data is null or not a CameraPresenter.CloseSnapping.
        activity.closeSnapping(data as CameraPresenter.CloseSnapping)
    }

}
