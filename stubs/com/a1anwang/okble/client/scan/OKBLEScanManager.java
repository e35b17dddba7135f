// Stand-in for OKBLE's OKBLEScanManager, written for this project: scans for BLE adverts with Android's
// BluetoothLeScanner and tells whether Bluetooth, BLE and location are available.
package com.a1anwang.okble.client.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public class OKBLEScanManager {
    private final Context context;
    private DeviceScanCallBack scanCallBack;
    /** The scanner the running scan was started on; null while not scanning. */
    private BluetoothLeScanner scanner;

    // Android may call this on any thread.
    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            DeviceScanCallBack callBack = scanCallBack;
            if (callBack != null) {
                callBack.onBLEDeviceScan(new BLEScanResult(result), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (OKBLEScanManager.this) {
                scanner = null;
            }
            failed(errorCode);
        }
    };

    public OKBLEScanManager(Context context) {
        this.context = context;
    }

    public void setScanCallBack(DeviceScanCallBack scanCallBack) {
        this.scanCallBack = scanCallBack;
    }

    /** Scans with default settings and no filter until stopScan; onFailed when Bluetooth is off. */
    public void startScan() {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner leScanner =
                adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            failed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        synchronized (this) {
            if (scanner != null) {
                return;
            }
            scanner = leScanner;
            leScanner.startScan(leScanCallback);
        }
        DeviceScanCallBack callBack = scanCallBack;
        if (callBack != null) {
            callBack.onStartSuccess();
        }
    }

    public synchronized void stopScan() {
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
            scanner = null;
        }
    }

    public synchronized boolean isScanning() {
        return scanner != null;
    }

    public boolean isSupportBLE() {
        return adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean bluetoothIsEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public boolean isLocationServiceEnable() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // The one location switch exists from API 28; older devices answer per provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void failed(int code) {
        DeviceScanCallBack callBack = scanCallBack;
        if (callBack != null) {
            callBack.onFailed(code);
        }
    }
}
