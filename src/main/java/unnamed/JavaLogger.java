/*
 * Maps debug, info, warn and error to FINE, INFO, WARNING and SEVERE on a java.util.logging logger
 * named after the class's full name, so levels set per package apply.
 */
package unnamed;

import java.util.logging.Level;

/**
 * Logs to java.util.logging under the class name; debug is Level.FINE.
 */
public class JavaLogger implements Logger {

    private final java.util.logging.Logger log;

    public JavaLogger(Class clazz) {
        // getLogger returns the same logger for the same name, so every instance made for one
        // class shares it.
        log = java.util.logging.Logger.getLogger(clazz.getName());
    }

    @Override
    public void debug(String message) {
        log.fine(message);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        log.log(Level.FINE, message, throwable);
    }

    @Override
    public boolean isDebugEnabled() {
        // FINE is below the default INFO threshold, so this is false unless the logging config
        // lowers the level.
        return log.isLoggable(Level.FINE);
    }

    @Override
    public void info(String message) {
        log.info(message);
    }

    @Override
    public void info(String message, Throwable throwable) {
        log.log(Level.INFO, message, throwable);
    }

    @Override
    public void warn(String message) {
        log.warning(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        log.log(Level.WARNING, message, throwable);
    }

    @Override
    public void error(String message) {
        log.severe(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        log.log(Level.SEVERE, message, throwable);
    }
}
