/*
 * Logger that sends every call to android.util.Log. The i and d methods use the tag the caller
 * passes, while exceptions and method traces use the package-name tag.
 */
package net.syvodor.snap.util.log;

import android.app.Application;
import android.util.Log;

/**
 * Writes to the Android log, tagged with the application's package.
 */
public class DebugLog implements Logger {

    private final String tag;

    public DebugLog(Application application) {
        this.tag = application.getPackageName();
    }

    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void logException(Throwable t) {
        Log.e(tag, t.getMessage(), t);
    }

    @Override
    public void logMethod() {
        // Index 0 is this method's own frame, so index 1 is the method that called logMethod.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(tag, caller.getClassName() + "." + caller.getMethodName());
    }
}
