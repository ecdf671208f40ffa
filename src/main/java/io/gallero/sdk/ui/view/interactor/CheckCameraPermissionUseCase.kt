/*
 * fromCallable defers the check until subscription. Each subscriber gets one fresh answer, true
 * only for a granted camera permission, and then completion.
 */
package io.gallero.sdk.ui.view.interactor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import io.reactivex.Flowable
import javax.inject.Inject

/**
 * Tells whether the app may use the camera.
 */
class CheckCameraPermissionUseCase @Inject constructor(private val context: Context) {

    fun checkCameraPermission(): Flowable<Boolean> = Flowable.fromCallable {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
}
