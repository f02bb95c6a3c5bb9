/*
 * Maps the Logger levels debug, info, warn and error to Log.d, Log.i, Log.w and Log.e, all under
 * one fixed tag.
 */
package unnamed;

import android.util.Log;

/**
 * Logs to android Log, tagged with the simple name of the class.
 */
public class AndroidLogger implements Logger {

    private final String tag;

    public AndroidLogger(Class clazz) {
        // The simple name drops the package: for unnamed.AndroidLogger the tag is "AndroidLogger".
        tag = clazz.getSimpleName();
    }

    @Override
    public void debug(String message) {
        Log.d(tag, message);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    @Override
    public boolean isDebugEnabled() {
        // Only reports the tag's DEBUG level; the debug methods above log whatever this returns.
        return Log.isLoggable(tag, Log.DEBUG);
    }

    @Override
    public void info(String message) {
        Log.i(tag, message);
    }

    @Override
    public void info(String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    @Override
    public void warn(String message) {
        Log.w(tag, message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void error(String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
