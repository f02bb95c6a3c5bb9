// Stand-in for the BlueID platform IO Bluetooth address (de.zendero.io.socket): a MAC address, with or without
// separators.
package de.zendero.io.socket;

public class BluetoothSocketAddress {

    private final String hex;

    public BluetoothSocketAddress(String address) {
        hex = address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    /**
     * The address as hex pairs joined by separator; null joins them with nothing.
     */
    public String getMacAddressString(String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0 && separator != null) {
                s.append(separator);
            }
            s.append(hex, i, i + 2);
        }
        return s.toString();
    }
}
