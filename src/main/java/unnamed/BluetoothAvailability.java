/*
 * Reports whether the javax.bluetooth API class can be loaded. The answer is cached in static
 * flags after the first call, so later calls skip the class lookup.
 */
package unnamed;

public class BluetoothAvailability {

  private static boolean checked = false;
  private static boolean available = false;

  public static boolean isAvailable() {

    if (checked) {
      return available;
    }

    checked = true;

    try {
      Class.forName("javax.bluetooth.LocalDevice");
      available = true;
      return available;
    } catch (ClassNotFoundException e) {
      available = false;
      return available;
    }

  }
}
