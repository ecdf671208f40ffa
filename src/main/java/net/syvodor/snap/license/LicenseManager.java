/*
 * Answers whether the licence is active by forwarding the question to the object returned from
 * net.syvodor.snap.b.c.a().
 */
package net.syvodor.snap.license;

/**
 * Answers licence questions from the process-wide SapManager.
 */
public class LicenseManager {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public boolean isLicenseActive() {
        return net.syvodor.snap.b.c.a().isLicenseActive();
    }
}
