/*
 * Collects the timings of one connection attempt and logs them as a single semicolon-separated
 * debug line. The caller brackets the connection with startConnect and markConnected and the GATT
 * phase with startGatt and endGatt. It also sets the scan time and whether a cached connection was
 * used. report derives further values from these. All times are milliseconds from
 * System.currentTimeMillis.
 */
package unnamed;

public class ConnectionMetrics implements MetricsReporter {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionMetrics.class);

    private boolean useCache;
    private long connectDuration;
    private boolean connectionEstablished;
    private long scanDuration;
    private long gattDuration;
    private boolean reconnectByScan;

    private long connectStart;
    private long gattStart;

    /**
     * Creation time, the starting point of the totals in report.
     */
    private long createdAt;


    public ConnectionMetrics() {
        createdAt = System.currentTimeMillis();
    }

    public void startConnect() {
        connectionEstablished = false;
        connectStart = System.currentTimeMillis();
    }

    public void setScanDuration(long scanDuration) {
        this.scanDuration = scanDuration;
    }

    public void setCachedConnection(boolean connectedByCache) {
        this.useCache = connectedByCache;
    }

    public void markConnected() {
        connectionEstablished = true;
        // Meaningful only after startConnect; otherwise connectStart is 0 and the result is the
        // current time.
        connectDuration = System.currentTimeMillis() - connectStart;
    }

    public void setReconnectByScan(boolean reconnectByScan) {
        this.reconnectByScan = reconnectByScan;
    }

    public void startGatt() {
        gattStart = System.currentTimeMillis();
    }

    @Override
    public void report(boolean success) {
        // Fields are mode; established; success; scan; gatt; connect; connect minus gatt; time
        // since creation; that time minus connect. E.g. cached, connected, gatt 200, connect 500,
        // created 900 ms ago gives "cache;true;true;0;200;500;300;900;400;".
        StringBuilder str = new StringBuilder();
        if (useCache) {
            str.append("cache");
        } else {
            str.append("scan");
        }
        str.append(';');
        str.append(connectionEstablished);
        str.append(';');
        str.append(success);
        str.append(';');
        if (useCache) {
            str.append(0);
        } else {
            str.append(scanDuration);
        }
        str.append(';');
        if (connectionEstablished) {
            str.append(gattDuration);
            str.append(';');
            str.append(connectDuration);
            str.append(';');
            str.append(connectDuration - gattDuration);
            str.append(';');
            str.append(System.currentTimeMillis() - createdAt);
            str.append(';');
            str.append(System.currentTimeMillis() - createdAt - connectDuration);
            str.append(';');
        } else {
            // Without a connection the five timing fields are zeros, so every line has the same
            // number of fields.
            str.append("0;0;0;0;0;");
        }
        LOG.debug("[METRICS] " + str.toString());
    }

    public void endGatt() {
        this.gattDuration = System.currentTimeMillis() - gattStart;
    }

    @Override
    public String toString() {
        // reconnectByScan appears only here, not in report.
        return "BleMetrics{" +
                "connectedByCache=" + useCache +
                ", connectDuration=" + connectDuration +
                ", connectionEstablished=" + connectionEstablished +
                ", scanDuration=" + scanDuration +
                ", gattConnectionDuration=" + gattDuration +
                ", reconnectByScanAfterFailedByCache=" + reconnectByScan +
                ", connectStart=" + connectStart +
                ", gattConnectStart=" + gattStart +
                '}';
    }

}
