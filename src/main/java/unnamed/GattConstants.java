/*
 * Byte constants for GATT exchanges. The two-byte UUIDs are stored high byte first, as in the
 * standard values 0x2800 (primary service), 0x2803 (characteristic declaration) and 0x2A00 (device
 * name). BleDevice reverses characteristicUuid before sending it.
 */
package unnamed;

public class GattConstants {

    public static final byte[] primaryServiceUuid = new byte[]{(byte) 0x28, (byte) 0x00};
    public static final byte[] characteristicUuid = new byte[]{(byte) 0x28, (byte) 0x03};
    public static final byte[] deviceNameUuid = new byte[]{(byte) 0x2A, (byte) 0x00};
    /**
     * The four 16-byte headers differ only in their fourth byte; serviceChangedHeader and
     * ackHeaderI hold the same bytes.
     */
    public static final byte[] serviceChangedHeader = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x53, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x41, (byte) 0x4C, (byte) 0x50, (byte) 0x57, (byte) 0x49, (byte) 0x53, (byte) 0x45, (byte) 0x00, (byte) 0x00};
    public static final byte[] ackHeaderE = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x53, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x41, (byte) 0x4C, (byte) 0x50, (byte) 0x57, (byte) 0x49, (byte) 0x53, (byte) 0x45, (byte) 0x00, (byte) 0x00};
    public static final byte[] ackHeaderF = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x53, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x41, (byte) 0x4C, (byte) 0x50, (byte) 0x57, (byte) 0x49, (byte) 0x53, (byte) 0x45, (byte) 0x00, (byte) 0x00};
    public static final byte[] lengthUuid = new byte[]{(byte) 0x4C, (byte) 0x00};
    public static final byte[] writeValue = new byte[]{(byte) 0x02, (byte) 0x15};
    public static final byte[] ackHeaderI = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x53, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x41, (byte) 0x4C, (byte) 0x50, (byte) 0x57, (byte) 0x49, (byte) 0x53, (byte) 0x45, (byte) 0x00, (byte) 0x00};
}
