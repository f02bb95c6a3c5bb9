package unnamed;

import android.bluetooth.BluetoothAdapter;

/**
 * Scanner for API 21 and above.
 */
public class LollipopScanner extends BleScanner {

    /**
     * This adds nothing to BleScanner; the adapter and cache are kept by the base class.
     */
    public LollipopScanner(BluetoothAdapter adapter, DeviceCache cache) {
        super(adapter, cache);
    }
}
