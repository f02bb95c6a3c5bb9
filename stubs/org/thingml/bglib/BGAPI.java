// Stand-in for the BGAPI dongle library (bglib): the dongle's commands. The stand-in dongle is linked to one
// peripheral with a write characteristic and a notify characteristic; once notifications are on, the peripheral
// notifies every value written to it. Answers reach the listeners on the transport's receiver thread, as a dongle's
// would. Scanning reports the peripheral: its address, and advertising data with its name.
package org.thingml.bglib;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BGAPI {

    // The peripheral's characteristic declarations, at handles 0x11 and 0x14: properties, value handle
    // (little-endian), 128-bit UUID; the notify value's configuration descriptor follows it.
    private static final int WRITE_HANDLE = 0x12;
    private static final int NOTIFY_HANDLE = 0x15;
    private static final int CCCD_HANDLE = 0x16;
    private static final byte[][] DECLARATIONS = {
            declaration(0x04 | 0x08, WRITE_HANDLE, 1),
            declaration(0x10, NOTIFY_HANDLE, 2)};

    // The peripheral's address, least significant byte first (00:07:80:12:34:56), and its advertising data:
    // flags (LE general discoverable, no BR/EDR), then its complete local name.
    private static final byte[] PERIPHERAL = {0x56, 0x34, 0x12, (byte) 0x80, 0x07, 0x00};
    private static final byte[] ADVERTISING = {2, 0x01, 0x06, 8, 0x09, 'B', 'L', 'E', '-', 'S', 'P', 'P'};

    private final BGAPITransport transport;
    private final List<BGAPIListener> listeners = new CopyOnWriteArrayList<BGAPIListener>();
    private boolean notifying;

    public BGAPI(BGAPITransport transport) {
        this.transport = transport;
    }

    public void addListener(BGAPIListener listener) {
        listeners.add(listener);
    }

    public void send_gap_set_scan_parameters(int scan_interval, int scan_window, int active) {
    }

    public void send_gap_set_filtering(int scan_policy, int adv_policy, int scan_duplicate_filtering) {
    }

    public void send_gap_discover(int mode) {
        // Packet type 0: connectable undirected advertisement; public address; not bonded.
        receive(l -> l.receive_gap_scan_response(-60, 0, new BDAddr(PERIPHERAL.clone()), 0, 0xFF, ADVERTISING.clone()));
    }

    public void send_gap_end_procedure() {
    }

    public void send_gap_connect_direct(final BDAddr address, final int addr_type, int conn_interval_min, final int conn_interval_max, final int timeout, final int latency) {
        // Connection handle 0, flags connected | completed. No device answers at another address, so
        // that connect stays pending.
        if (Arrays.equals(address.byte_addr, PERIPHERAL)) receive(l -> l.receive_connection_status(0, 0x05, address, addr_type, conn_interval_max, timeout, latency, 0xFF));
    }

    public void send_attclient_read_by_type(final int connection, int start, int end, byte[] type) {
        // Reports the characteristic declarations in [start, end], the one type the project reads.
        for (int i = 0; i < DECLARATIONS.length; i++) {
            final int handle = 0x11 + 3 * i;
            if (handle >= start && handle <= end) {
                final byte[] value = DECLARATIONS[i];
                receive(l -> l.receive_attclient_attribute_value(connection, handle, 3, value));
            }
        }
    }

    public void send_attclient_write_command(final int connection, int atthandle, final byte[] data) {
        receive(l -> l.receive_attclient_write_command(connection, 0));
        if (atthandle == CCCD_HANDLE) {
            notifying = (data[0] & 1) != 0;
        } else if (atthandle == WRITE_HANDLE && notifying) {
            receive(l -> l.receive_attclient_attribute_value(connection, NOTIFY_HANDLE, 1, data.clone()));
        }
    }

    public void send_connection_disconnect(final int connection) {
        // Reason 0x16: connection ended by the local host.
        receive(l -> l.receive_connection_disconnected(connection, 0x16));
    }

    private interface Event {
        void to(BGAPIListener listener);
    }

    private void receive(final Event event) {
        transport.receiver.execute(() -> {
            for (BGAPIListener l : listeners) {
                event.to(l);
            }
        });
    }

    private static byte[] declaration(int properties, int valueHandle, int id) {
        byte[] value = new byte[19];
        value[0] = (byte) properties;
        value[1] = (byte) valueHandle;
        value[2] = (byte) (valueHandle >> 8);
        value[3] = (byte) id;
        return value;
    }
}
