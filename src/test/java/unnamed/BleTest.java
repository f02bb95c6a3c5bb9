/*
 * Exercises a BLE link end to end against a peripheral that echoes back what is written to it. The
 * first route is a client opened from a btlespp URL; the second is a BleDevice over a serial
 * transport that scans for a device by name. Missing or non-matching devices must fail with an
 * IOException carrying an exact message, well within the 30-second timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BleTest {

    @Test(timeout = 30000)
    public void connectWriteRead() throws Exception {
        // Two packets each way: the stand-in peripheral notifies back what is written to it.
        String text = "a BLE link through a BGAPI dongle";
        // The URL gives the peripheral's address as twelve hex digits, followed by the serial port
        // path.
        assertEquals(text, ClientsTest.exchange(ClientsTest.open("btlespp://000780123456/dev/ttyACM0"), text));
    }

    @Test(timeout = 30000)
    public void connectToADeviceThatDoesNotAnswerFailsInTime() throws Exception {
        try {
            ClientsTest.open("btlespp://010203040506/dev/ttyACM0");
            fail("connected to a device that is not there");
        } catch (IOException expected) {
            // The message is compared exactly, so rewording it in the connect code breaks this
            // test.
            assertEquals("failed to connect in time", expected.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void scanConnectsOnlyToTheDeviceAskedFor() throws Exception {
        BleDevice device = new BleDevice(new SerialTransport("/dev/ttyACM0"));
        device.connect();
        try {
            // The peripheral advertises as BLE-SPP at 00:07:80:12:34:56: neither this name nor this address.
            device.scanAndConnect("other", new byte[] {1, 2, 3, 4, 5, 6});
            fail("connected to a device not asked for");
        } catch (IOException expected) {
            assertEquals("failed to discover device in time", expected.getMessage());
        }

        // The same device object retries after the failed scan, this time matching by name with no
        // address.
        device.scanAndConnect("BLE-SPP", null);
        String text = "found by its name";
        device.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        device.getOutputStream().flush();
        // Sized by text.length(), which equals the UTF-8 byte count only because the text is
        // ASCII.
        byte[] reply = new byte[text.length()];
        new DataInputStream(device.getInputStream()).readFully(reply);
        device.close();
        assertEquals(text, new String(reply, StandardCharsets.UTF_8));
    }
}
