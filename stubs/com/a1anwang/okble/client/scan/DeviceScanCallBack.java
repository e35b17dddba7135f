// Stand-in for OKBLE's DeviceScanCallBack, written for this project: what OKBLEScanManager reports while scanning.
package com.a1anwang.okble.client.scan;

public interface DeviceScanCallBack {
    void onStartSuccess();

    void onBLEDeviceScan(BLEScanResult device, int rssi);

    /** code is one of android.bluetooth.le.ScanCallback's SCAN_FAILED_* values. */
    void onFailed(int code);
}
