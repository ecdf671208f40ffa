/*
 * Provides base activities with a lazily built UI dependency component and a helper that adds
 * fragments to a container, with or without a tag.
 */
package io.gallero.sdk.ui.view.base

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.ui.di.components.DaggerSDKUIComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.RXModule
import io.gallero.sdk.ui.utils.navigator.Navigator

abstract class BaseActivity : AppCompatActivity() {

    lateinit var navigator: Navigator

    /**
     * Built on first access, when the application object is available; each activity instance
     * builds its own component from a new GalleroSDK.
     */
    protected val sdkUIComponent: SDKUIComponent by lazy {
        DaggerSDKUIComponent
                .builder()
                .rXModule(RXModule())
                .sdkComponent(GalleroSDK(application).sdkComponent)
                .build()
    }

    protected fun addFragment(containerViewId: Int, fragment: Fragment, tag: String = "") {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // An empty tag, the default, means the fragment is added without a tag.
        if (tag == "") {
            fragmentTransaction.add(containerViewId, fragment)
        } else {
            fragmentTransaction.add(containerViewId, fragment, tag)
        }
        fragmentTransaction.commit()
    }
}
