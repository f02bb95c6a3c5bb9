/*
 * Reports an attempt's outcome through report; ConnectionMetrics implements it, and Factory
 * creates reporters.
 */
package unnamed;

public interface MetricsReporter {

    interface Factory {

        MetricsReporter create();
    }

    void report(boolean success);
}
