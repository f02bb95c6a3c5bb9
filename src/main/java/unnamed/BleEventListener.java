package unnamed;

/**
 * Marks a receiver of BLE link events; the events themselves arrive through the BGAPI listener callbacks of
 * BleConnection.
 */
public interface BleEventListener {
}
