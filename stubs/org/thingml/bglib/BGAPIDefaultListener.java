// Stand-in for the BGAPI dongle library (bglib): a listener that ignores every response and event.
package org.thingml.bglib;

public class BGAPIDefaultListener implements BGAPIListener {

    public void receive_gap_scan_response(int rssi, int packet_type, BDAddr sender, int address_type, int bond, byte[] data) {
    }

    public void receive_connection_status(int connection, int flags, BDAddr address, int address_type, int conn_interval, int timeout, int latency, int bonding) {
    }

    public void receive_connection_disconnected(int connection, int reason) {
    }

    public void receive_attclient_attribute_value(int connection, int atthandle, int type, byte[] value) {
    }

    public void receive_attclient_write_command(int connection, int result) {
    }
}
