/*
 * Implements all four Logger methods with empty bodies, so any call through it writes nothing.
 */
package net.syvodor.snap.util.log;

/**
 * A logger that drops everything.
 */
public class StubLogger implements Logger {

    @Override
    public void i(String tag, String msg) {
    }

    @Override
    public void d(String tag, String msg) {
    }

    @Override
    public void logException(Throwable t) {
    }

    @Override
    public void logMethod() {
    }
}
