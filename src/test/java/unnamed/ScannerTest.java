/*
 * Checks under Robolectric that ScannerFactory picks the scanner class from the running API level,
 * and that devices added to a DeviceCache are still there for another cache initialised on the
 * same application context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannerTest {

    @Test
    public void scannerForApiLevel() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(ScannerFactory.createScanner(adapter) instanceof LollipopScanner);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is overwritten through reflection; the finally
        // block puts the earlier value back so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            assertTrue(ScannerFactory.createScanner(adapter) instanceof LegacyScanner);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void cacheKeepsDevicesAcrossInit() {
        Application context = RuntimeEnvironment.getApplication();
        DeviceCache cache = ScannerFactory.getCache();
        cache.init(context);
        cache.addDevice("car", "Car", "00:11:22:aa:bb:cc");

        // A separately constructed cache, so the device can only be found here if init loads what
        // the first cache stored.
        DeviceCache later = new DeviceCache();
        later.init(context);
        assertTrue(later.contains("car"));
        // The address was added in lower case and comes back in upper case.
        assertEquals("00:11:22:AA:BB:CC", later.getDevice("car").getAddress());
    }
}
