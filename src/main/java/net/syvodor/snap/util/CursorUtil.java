/*
 * Null-tolerant cursor helpers: a null cursor counts as having no elements, and closing a null
 * cursor does nothing.
 */
package net.syvodor.snap.util;

import android.database.Cursor;

public final class CursorUtil {

    private CursorUtil() {
    }

    public static boolean hasElements(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
