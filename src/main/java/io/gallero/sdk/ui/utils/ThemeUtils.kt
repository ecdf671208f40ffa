/*
 * Resolves a theme attribute to the resource id it references, returning 0 when the theme gives
 * none.
 */
package io.gallero.sdk.ui.utils

import android.content.Context
import android.support.annotation.AttrRes

fun Context.getResourceId(@AttrRes resId:Int):Int {
    val values = obtainStyledAttributes(intArrayOf(resId))
    try {
        return values.getResourceId(0, 0)
    }
    finally {
        values.recycle()
    }
}
