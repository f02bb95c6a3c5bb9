// Stand-in for the BGAPI dongle library (bglib): the serial link to the dongle. It keeps the port's streams, and its
// receiver thread hands the dongle's answers to the listeners, one after another, until stop().
package org.thingml.bglib;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BGAPITransport {

    /**
     * Never read, unlike bglib's reader thread.
     */
    final InputStream input;
    final OutputStream output;
    final ExecutorService receiver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BGAPITransport");
        t.setDaemon(true);
        return t;
    });

    public BGAPITransport(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public void stop() {
        receiver.shutdownNow();
    }
}
