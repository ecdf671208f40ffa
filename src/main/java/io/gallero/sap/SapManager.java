package io.gallero.sap;

import android.content.SharedPreferences;

/**
 * Verifies the licence key that GalleroSDKInitializer.license stored in the default
 * SharedPreferences under GALLERO_SDK_LICENSE_KEY.
 */
public class SapManager {

    static final String LICENSE_KEY = "GALLERO_SDK_LICENSE_KEY";

    /**
     * Static, so turning it on makes every SapManager in the process report an active licence.
     */
    private static boolean activeForTests = false;

    private final SharedPreferences preferences;

    public SapManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isLicenseActive() {
        // A null preferences object counts the same as no stored key.
        return activeForTests || verify(preferences == null ? null : preferences.getString(LICENSE_KEY, null));
    }

    /**
     * The key format and its verification are the maker's and are not part of this build, so no
     * key is accepted.
     */
    private static boolean verify(String key) {
        return false;
    }

    /**
     * Only tests call this, to run the licensed code paths.
     */
    static void setActiveForTests(boolean active) {
        activeForTests = active;
    }
}
