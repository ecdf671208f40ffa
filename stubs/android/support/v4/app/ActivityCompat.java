/*
 * Stand-in for the Android support library's ActivityCompat (served only from Google's
 * repository): delegates to the framework.
 */
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    /**
     * Needs API 23 here; the support library returns false below it.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
