// Stand-in for the BGAPI dongle library (bglib): the responses and events the dongle reports.
package org.thingml.bglib;

public interface BGAPIListener {

    void receive_gap_scan_response(int rssi, int packet_type, BDAddr sender, int address_type, int bond, byte[] data);

    void receive_connection_status(int connection, int flags, BDAddr address, int address_type, int conn_interval, int timeout, int latency, int bonding);

    void receive_connection_disconnected(int connection, int reason);

    void receive_attclient_attribute_value(int connection, int atthandle, int type, byte[] value);

    void receive_attclient_write_command(int connection, int result);
}
