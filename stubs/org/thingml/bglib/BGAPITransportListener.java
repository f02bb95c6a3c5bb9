// Stand-in for the BGAPI dongle library (bglib): listener type for raw packets; the project calls none of its members.
package org.thingml.bglib;

public interface BGAPITransportListener {
}
