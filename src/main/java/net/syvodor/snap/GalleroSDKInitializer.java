package net.syvodor.snap;

/**
 * Answers for the views of this package whether the SDK has been initialised.
 */
public final class GalleroSDKInitializer {

    private GalleroSDKInitializer() {
    }

    /**
     * Fully qualified because this class shares the SDK initializer's simple name.
     */
    public static boolean isInitialized() {
        return io.gallero.sdk.GalleroSDKInitializer.isInitialized();
    }
}
