package io.gallero.sdk.persistence;

/**
 * Holds the page storage settings chosen before the SDK is initialised; the defaults where none
 * were chosen.
 */
public final class PageStorageRegistry {

    public static final PageStorageRegistry INSTANCE = new PageStorageRegistry();

    private PageStorageSettings settings;

    private PageStorageRegistry() {
    }

    public void setSettings(PageStorageSettings settings) {
        this.settings = settings;
    }

    public PageStorageSettings getSettings() {
        // When nothing is set, fresh defaults are built on each call and never stored.
        // setSettings(null) brings the defaults back.
        return settings != null ? settings : new PageStorageSettings.Builder().build();
    }
}
