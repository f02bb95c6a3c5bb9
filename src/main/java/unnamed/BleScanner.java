package unnamed;

import android.bluetooth.BluetoothAdapter;

/**
 * A BLE scanner on an adapter, sharing the device cache of ScannerFactory.
 */
public abstract class BleScanner {

    protected final BluetoothAdapter adapter;
    protected final DeviceCache cache;

    /**
     * Neither the adapter nor the cache is checked for null.
     */
    protected BleScanner(BluetoothAdapter adapter, DeviceCache cache) {
        this.adapter = adapter;
        this.cache = cache;
    }
}
