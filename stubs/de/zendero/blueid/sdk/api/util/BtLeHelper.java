// Stand-in for the BlueID SDK's Bluetooth LE check (de.zendero.blueid.sdk.api.util.BtLeHelper), which no registry serves: lists what the device lacks for BLE, read from the device's features, permissions, Bluetooth adapter and location setting.
package de.zendero.blueid.sdk.api.util;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public final class BtLeHelper {

    public enum BtLeRequirements {
        BTLE_NOT_SUPPORTED, MISSING_BLUETOOTH_PERMISSIONS, BTLE_DEACTIVATED, LOCATION_DEACTIVATED, MISSING_LOCATION_PERMISSIONS
    }

    private BtLeHelper() {
    }

    public static List<BtLeRequirements> getMissingRequirements(Context context) {
        List<BtLeRequirements> missing = new ArrayList<>();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            missing.add(BtLeRequirements.BTLE_NOT_SUPPORTED);
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            missing.add(BtLeRequirements.MISSING_BLUETOOTH_PERMISSIONS);
        }
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetooth == null || bluetooth.getAdapter() == null || !bluetooth.getAdapter().isEnabled()) {
            missing.add(BtLeRequirements.BTLE_DEACTIVATED);
        }
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (location == null || !location.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !location.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            missing.add(BtLeRequirements.LOCATION_DEACTIVATED);
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(BtLeRequirements.MISSING_LOCATION_PERMISSIONS);
        }
        return missing;
    }
}
