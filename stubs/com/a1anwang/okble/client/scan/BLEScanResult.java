// Stand-in for OKBLE's BLEScanResult, written for this project: one advert seen by OKBLEScanManager.
package com.a1anwang.okble.client.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BLEScanResult {
    private final BluetoothDevice bluetoothDevice;
    private final List<String> serviceUuids = new ArrayList<>();

    BLEScanResult(ScanResult result) {
        bluetoothDevice = result.getDevice();
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                serviceUuids.add(uuid.toString().toUpperCase(Locale.ROOT));
            }
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getMacAddress() {
        return bluetoothDevice.getAddress();
    }

    /** The advertised service UUIDs in advertised order, each as upper-case 8-4-4-4-12 text. */
    public List<String> getServiceUuids() {
        return serviceUuids;
    }
}
