/*
 * Stand-in for the Android support library's ContextCompat (served only from Google's
 * repository): delegates to the framework.
 */
package android.support.v4.content;

import android.content.Context;

/**
 * Both methods need API 23 here; the support library also serves older levels.
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
