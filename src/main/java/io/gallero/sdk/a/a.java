package io.gallero.sdk.a;

import io.gallero.sdk.persistence.PageStorageSettings;

/**
 * Holds the page storage settings chosen before the SDK is initialised; the defaults where none
 * were chosen.
 */
public final class a {

    public static final a a = new a();

    private PageStorageSettings settings;

    private a() {
    }

    public void a(PageStorageSettings settings) {
        this.settings = settings;
    }

    public PageStorageSettings a() {
        return settings != null ? settings : new PageStorageSettings.Builder().build();
    }
}
