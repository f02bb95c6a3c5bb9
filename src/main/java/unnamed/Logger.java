/*
 * Logging interface with debug, info, warn and error levels, each with and without a throwable;
 * LoggerFactory picks the implementation.
 */
package unnamed;

/**
 * Simple abstraction for android Log.
 */
public interface Logger {

    void debug(String message);

    void debug(String message, Throwable throwable);

    boolean isDebugEnabled();

    void info(String message);

    void info(String message, Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);
}
