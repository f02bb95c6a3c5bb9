package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

/**
 * Creates BLE scanners depending on the API Level
 */
public class ScannerFactory {

  private static final Logger log = LoggerFactory.getLogger(ScannerFactory.class);

  /**
   * One cache shared by every scanner created here; callers must init it via getCache before it
   * stores anything.
   */
  private static final DeviceCache cache = new DeviceCache();

  /**
   * Returns a shared instance of the device cache.
   *
   * @return The device cache
   */
  public static DeviceCache getCache() {
    return cache;
  }

  /**
   * Creates a new scanner for the corresponding API Level.
   *
   * @param adapter The BLE Adapter
   */
  public static BleScanner createScanner(BluetoothAdapter adapter) {
    BleScanner scanner;
    // API 21 introduced the newer BLE scanning API; older levels fall back to the legacy scanner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      log.debug("using lollipop scanner");
      scanner = new LollipopScanner(adapter, cache);
    } else {
      log.debug("using legacy scanner");
      scanner = new LegacyScanner(adapter, cache);
    }
    return scanner;
  }

}
