/*
 * Exchanges text over Bluetooth serial connections. The first test uses two emulated stacks in one
 * JVM: a second stack on its own thread publishes an echo service, and this thread connects to
 * that service's URL through ClientsTest.open. The two threads coordinate through two latches: one
 * signals that the URL is known, the other that the service has closed. The second test drives
 * BtClassicClient directly and uses the same exchange helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.intel.bluetooth.EmulatorTestsHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

public class BluetoothTest {

    @Test(timeout = 30000)
    public void sppOnEmulatedStack() throws Exception {
        // The in-process server has to be running before any emulated stack exists, and the
        // finally block stops it even when the test fails.
        EmulatorTestsHelper.startInProcessServer();
        try {
            EmulatorTestsHelper.useThreadLocalEmulator();
            // A one-element array carries the URL out of the lambda, which may only capture
            // effectively final locals.
            final String[] url = new String[1];
            final CountDownLatch ready = new CountDownLatch(1);
            final CountDownLatch closed = new CountDownLatch(1);
            // A second emulated device offers an SPP echo service.
            EmulatorTestsHelper.runNewEmulatorStack(() -> {
                try {
                    StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=echo");
                    url[0] = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    ready.countDown();
                    StreamConnection con = notifier.acceptAndOpen();
                    ClientsTest.echo(con.openInputStream(), con.openOutputStream());
                    con.close();
                    notifier.close();
                } catch (Exception e) {
                }
                closed.countDown();
            });
            // The client's URL is only known after ready has been counted down; the wait is capped
            // at 10 seconds.
            ready.await(10, TimeUnit.SECONDS);

            // exchange writes "spp", reads exactly that many bytes back from the echo service and
            // closes the connection, which ends the service's read loop.
            assertEquals("spp", ClientsTest.exchange(ClientsTest.open(url[0]), "spp"));
            // the service is closed before the stack shuts down, which would otherwise race with it
            closed.await(10, TimeUnit.SECONDS);
        } finally {
            EmulatorTestsHelper.stopInProcessServer();
        }
    }

    @Test
    public void rfcommThroughSocket() throws Exception {
        BtClassicClient client = new BtClassicClient();
        client.connect("00:11:22:33:44:55", 3);
        assertEquals("rfcomm", ClientsTest.exchange(client.openConnection(), "rfcomm"));
    }
}
