// Stand-in for the BGAPI dongle library (bglib): a Bluetooth device address, in the byte order given.
package org.thingml.bglib;

public class BDAddr {

    public final byte[] byte_addr;

    public BDAddr(byte[] byte_addr) {
        this.byte_addr = byte_addr;
    }
}
