package unnamed;

import android.bluetooth.BluetoothAdapter;

/**
 * Scanner for API levels below 21.
 */
public class LegacyScanner extends BleScanner {

    /**
     * This adds nothing to BleScanner; the adapter and cache are kept by the base class.
     */
    public LegacyScanner(BluetoothAdapter adapter, DeviceCache cache) {
        super(adapter, cache);
    }
}
