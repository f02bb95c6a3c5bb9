/*
 * Chooses the Logger implementation once, in the static block, and builds one logger per class by
 * reflection.
 */
package unnamed;

import java.lang.reflect.Constructor;

public class LoggerFactory {

    private static Class loggerClass;

    static {
        try {
            // Any failure here, whether the class is missing or the isLoggable call fails, selects
            // JavaLogger.
            loggerClass = Class.forName("android.util.Log");

            // fails outside of Android, where the Log stubs are not usable
            loggerClass.getMethod("isLoggable", String.class, int.class)
                    .invoke(null, "test", 1);

            loggerClass = AndroidLogger.class;
        } catch (Exception e) {

            loggerClass = JavaLogger.class;
        }
    }

    public static Logger getLogger(Class clazz) {
        try {

            // The chosen class must declare a constructor taking a Class; any reflection failure
            // becomes a RuntimeException.
            Constructor<? extends Logger> constructor = loggerClass.getDeclaredConstructor(Class.class);

            Logger logger = constructor.newInstance(clazz);

            return logger;
        } catch (Exception e) {
            throw new RuntimeException("failed to initialize logger", e);
        }
    }
}
