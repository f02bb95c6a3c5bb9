package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * Caches bluetooth devices by key in the shared preferences.
 */
public class DeviceCache {

  private static final Logger log = LoggerFactory.getLogger(DeviceCache.class);

  private BluetoothAdapter adapter;
  private SharedPreferences prefs;
  private boolean initialized = false;

  /**
   * Initializes the device cache.
   * This has to be called before using it.
   *
   * @param context Context, used for loading the properties
   */
  public void init(Context context) {
    // The BluetoothManager service exists only from API 18; on older devices the cache stays
    // uninitialized and every call becomes a no-op.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      if (manager != null) {
        adapter = manager.getAdapter();
        prefs = context.getSharedPreferences("ble_device_cache", Context.MODE_PRIVATE);
        initialized = true;
      }
    }
  }

  /**
   * Adds a device to cache with a given key and meta information.
   *
   * @param key          The key for later retrieval
   * @param friendlyName The device name
   * @param address      The device address
   */
  public void addDevice(String key, String friendlyName, String address) {
    if (!initialized) {
      log.debug("cache not initialized");
      return;
    }

    log.debug("add device with key '" + key + "'");

    // Declared outside the try so the catch can include the partly built entry in the log.
    JSONObject object = null;
    try {
      object = new JSONObject();
      object.put("friendlyName", friendlyName);
      object.put("address", address);

      SharedPreferences.Editor edit = prefs.edit();
      // Entries are JSON strings of friendlyName and address; an existing key is overwritten.
      // apply writes asynchronously, so failures to persist are not reported here.
      edit.putString(key, object.toString());
      edit.apply();
    } catch (Exception e) {
      if (object == null) {
        log.error("failed to add device to cache", e);
      } else {
        log.error("failed to add device " + object.toString() + " to cache", e);
      }
    }
  }

  /**
   * Checks if there is a device for a given key in cache.
   *
   * @param key The key for the device
   * @return True if a device is cached, otherwise false
   */
  public boolean contains(String key) {
    // Returns false before init instead of touching the null prefs.
    boolean result = initialized && prefs.contains(key);
    log.debug("contains key '" + key + "'? " + result);
    return result;
  }

  /**
   * Returns a cached device by a given key.
   * If there is no device cached null is returned.
   *
   * @param key The key for the device
   * @return The device or null
   */
  public BluetoothDevice getDevice(String key) {
    if (!initialized) {
      log.debug("cache not initialized");
      return null;
    }

    log.debug("get device with key '" + key + "'");
    String val = prefs.getString(key, null);
    if (val != null) {
      log.debug("cache hit!");
      try {
        JSONObject json = new JSONObject(val);
        // Upper-cased because the adapter expects addresses in upper-case form; a missing address
        // yields an empty string, which the adapter rejects, sending us to the catch.
        String address = json.optString("address").toUpperCase();
        return adapter.getRemoteDevice(address);
      } catch (Exception e) {
        log.error("failed to deserialize stored bluetooth device", e);
        // Unreadable entries are dropped so later lookups miss cleanly instead of failing again.
        removeDevice(key);
      }
    }
    return null;
  }

  /**
   * Removes a cached device by a given key.
   *
   * @param key The key for the device
   */
  public void removeDevice(String key) {
    if (!initialized) {
      log.debug("cache not initialized");
      return;
    }

    log.debug("remove device with key '" + key + "'");
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove(key);
    edit.apply();
  }

}
