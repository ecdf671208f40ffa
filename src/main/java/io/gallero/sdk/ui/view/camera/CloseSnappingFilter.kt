/*
 * fj.F predicate that returns true only for CameraPresenter.CloseSnapping instances, and false for
 * null or anything else.
 */
package io.gallero.sdk.ui.view.camera

import fj.F

internal object CloseSnappingFilter : F<Any?, Boolean> {

    override fun f(o: Any?) : Boolean {
        return isCloseSnapping(o)
    }

    private fun isCloseSnapping(e: Any?): Boolean {
        return e is CameraPresenter.CloseSnapping
    }

}
