package io.gallero.sdk

import android.app.Application
import net.syvodor.snap.injection.ApplicationSdkComponent
import net.syvodor.snap.injection.SdkComponent

/**
 * Entry point to the SDK's services for an application.
 */
class GalleroSDK(application: Application) {

    val sdkComponent: SdkComponent = ApplicationSdkComponent(application)
}
