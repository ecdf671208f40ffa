package net.syvodor.snap.util.log;

/**
 * Where the SDK writes its log.
 */
public interface Logger {

    /**
     * Info and debug messages, logged under the tag the caller gives.
     */
    void i(String tag, String msg);

    void d(String tag, String msg);

    void logException(Throwable t);

    /**
     * Logs the name of the calling method.
     */
    void logMethod();
}
