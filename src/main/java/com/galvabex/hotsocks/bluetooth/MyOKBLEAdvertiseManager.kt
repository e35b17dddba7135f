package com.galvabex.hotsocks.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context
import com.a1anwang.okble.server.advertise.OKBLEAdvertiseManager

/**
 * Advertises like its parent. Adverts that include the device name carry the Bluetooth adapter's
 * name, so setAdvName renames the adapter.
 */
class MyOKBLEAdvertiseManager(context: Context) : OKBLEAdvertiseManager(context) {
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    fun setAdvName(name: String) {
        bluetoothManager.adapter?.setName(name)
    }
}
