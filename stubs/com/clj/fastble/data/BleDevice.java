// Stand-in for FastBle's BleDevice, written for this project: a Bluetooth LE device found by a
// scan.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    public String getKey() {
        return device.getName() + device.getAddress();
    }
}
