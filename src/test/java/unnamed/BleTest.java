package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BleTest {

    // connectDirect waits without a limit for the dongle's answer.
    @Test(timeout = 30000)
    public void connectWriteRead() throws Exception {
        // Two packets each way: the stand-in peripheral notifies back what is written to it.
        String text = "a BLE link through a BGAPI dongle";
        assertEquals(text, ClientsTest.exchange(ClientsTest.open("btlespp://000780123456/dev/ttyACM0"), text));
    }
}
