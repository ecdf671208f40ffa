/*
 * Gives fragments their host activity's component cast to the requested type, requiring a
 * HasComponent host.
 */
package io.gallero.sdk.ui.view.base

import android.support.v4.app.Fragment

import io.gallero.sdk.ui.di.HasComponent

abstract class BaseFragment : Fragment() {
    protected fun <C> getSDKUIComponent(componentType: Class<C>): C {
        return componentType.cast((activity as HasComponent<C>).component)
    }
}
