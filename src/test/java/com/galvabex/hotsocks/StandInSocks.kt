package com.galvabex.hotsocks

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Stand-in socks for the start command and the tests: Robolectric's own Bluetooth shadows, switched on and fed
 * with the adverts a sock sends.
 */
object StandInSocks {

    fun adapter(context: Context): BluetoothAdapter =
        context.getSystemService(BluetoothManager::class.java).adapter

    /** Permissions granted, Bluetooth LE present and on, location on. */
    fun switchOn(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter(app)).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /** A sock's status: temperature, battery percent and the on flag, laid out as the app reads it. */
    fun status(temp: Int, battery: Int, on: Boolean = true): String =
        String.format("%04X0102-0304-0E10-0C%02X-%s000000ACEE", temp, battery, if (on) "00" else "99")

    /** One advert from a sock named [name] at [mac] carrying [serviceUuid], to every running scan. */
    fun advertise(app: Application, mac: String, serviceUuid: String, name: String = "iwy") {
        val device = adapter(app).getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val uuid = UUID.fromString(serviceUuid)
        // One "complete list of 128-bit service UUIDs" field, least significant byte first.
        val record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(7)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L)
        shadowOf(adapter(app).bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }
}
