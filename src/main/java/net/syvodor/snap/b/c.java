package net.syvodor.snap.b;

import android.app.Application;
import android.preference.PreferenceManager;

import io.gallero.sap.SapManager;

/**
 * Holds the process-wide SapManager. Before a(Application) has run, a() answers a manager that
 * has no key to read.
 */
public final class c {

    private static SapManager sapManager = new SapManager(null);

    private c() {
    }

    /**
     * Replaces the manager. A reference obtained from a() earlier still holds the one built
     * without preferences.
     */
    public static void a(Application application) {
        sapManager = new SapManager(PreferenceManager.getDefaultSharedPreferences(application));
    }

    public static SapManager a() {
        return sapManager;
    }
}
