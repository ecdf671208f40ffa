package net.syvodor.snap.util.log;

/**
 * The process-wide logger; a StubLogger until GalleroSDKInitializer sets another.
 */
public final class LoggerProvider {

    /**
     * Starts as a StubLogger, so anything logged before setLogger is dropped.
     */
    private static Logger logger = new StubLogger();

    private LoggerProvider() {
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        LoggerProvider.logger = logger;
    }
}
