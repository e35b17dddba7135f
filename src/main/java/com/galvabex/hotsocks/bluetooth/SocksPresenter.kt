/*
 * Connects to one Bluetooth LE device by address, finds a writable characteristic in a fixed
 * service, writes UTF-8 strings to it and logs any notifications it receives. connect() opens a
 * GATT client with this object as the callback. A connected event starts service discovery one
 * second later. onServicesDiscovered() stores the write characteristic and turns on notifications.
 * send() writes through the stored characteristic, or calls connect() again while the retry budget
 * lasts. The state the two sides share is writerGattCharacteristic and the reConnect counter,
 * which a successful connection resets to zero.
 */
package com.galvabex.hotsocks.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import java.util.UUID

class SocksPresenter(val context: Activity, private val address: String) : BluetoothGattCallback() {
    var onConnectListener: OnSocksConnectListener? = null
    private var bluetoothAdapter: BluetoothAdapter
    /**
     * Null until discovery finds a writable characteristic, and set back to null on disconnect or
     * disConnect(); send() reads null as the signal to reconnect.
     */
    private var writerGattCharacteristic: BluetoothGattCharacteristic? = null
    private var bleClient: BluetoothGatt? = null
    private var bleDevice: BluetoothDevice? = null
    /**
     * Counts connect() calls since the last STATE_CONNECTED; with RETRY_COUNT 10, send() triggers
     * at most ten reconnects in a row, then only logs.
     */
    private var reConnect = 0

    companion object {
        const val RETRY_COUNT = 10
        private const val DEVICE_NAME = "iwy"
        private const val TAG = "SocksPresenter"
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    }

    init {
        //使用bluetoothManager这个系统服务得到BluetoothAdapter类的对象
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
    }

    fun send(msg: String) {
        Log.d(TAG, "send $address data : $msg")
        if (writerGattCharacteristic != null) {
            writerGattCharacteristic?.run {
                value = msg.toByteArray(Charsets.UTF_8)
                bleClient?.writeCharacteristic(writerGattCharacteristic)
            }
        } else {
            Log.d(TAG, "send data to $address failed !! ")
            // reConnect is incremented inside connect(), so the check sees 0 through 9 and allows
            // ten attempts.
            if (reConnect < RETRY_COUNT) {
                connect()
            }
        }
    }

    fun connect() {
        // Counted before the device lookup, so a failed lookup still uses up one retry.
        reConnect++
        bleDevice = bluetoothAdapter.getRemoteDevice(address)
        if (bleDevice == null) {
            Log.d(TAG, "starConnect: ")
        } else {
            // autoConnect is true, so the system keeps waiting for the device to come in range
            // instead of failing at once. An earlier client is closed, so only one waits.
            bleClient?.close()
            bleClient = bleDevice?.connectGatt(context, true, this)
        }
    }

    /**
     * reConnect is left unchanged, so a later send() reconnects only if retries remain.
     */
    fun disConnect() {
        bleClient?.close()
        bleClient = null
        writerGattCharacteristic = null
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        Log.d(TAG, "onConnectionStateChange: ${gatt?.device?.address} $newState")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Discovery runs on a new thread after a one-second pause, so this callback
                // returns first. A send() made right after connectChange(true) still finds no
                // characteristic and calls connect().
                Thread {
                    Thread.sleep(1000)
                    gatt?.discoverServices()
                }.start()
                onConnectListener?.connectChange(true)
                // A successful connection restores the full retry budget.
                reConnect = 0
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Until discovery runs again, send() reconnects instead of writing to a dead link.
                writerGattCharacteristic = null
                onConnectListener?.connectChange(false)
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        val address = gatt?.device?.address
        Log.d(TAG, "onServicesDiscovered: $address")

        val service = gatt?.getService(SERVICE_UUID)
        // When the service is missing, discovery is requested again, and this callback runs again
        // when it finishes.
        if (service == null) {
            gatt?.discoverServices()
            return
        }
        service.characteristics?.forEach { characteristic ->
            Log.d(TAG, "characteristics: ${characteristic?.properties}")
            // Tests single property flags, so a characteristic with several flags set still matches.
            val properties = characteristic?.properties ?: 0
            // Only the first matching branch runs, so a characteristic with both WRITE and NOTIFY
            // is stored as the writer and gets no notification setup. If several are writable, the
            // last one wins.
            when {
                properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 -> {
                    writerGattCharacteristic = characteristic
                }
                properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> {
                    gatt?.setCharacteristicNotification(characteristic, true)
                    val descriptors = characteristic.descriptors
                    // Each descriptor of a notifying characteristic is written with
                    // ENABLE_NOTIFICATION_VALUE.
                    descriptors.forEach { descriptor ->
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        gatt?.writeDescriptor(descriptor)
                    }
                }
            }

        }

    }

    override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        // Incoming bytes are decoded as UTF-8 and only logged; no listener receives them.
        val data = characteristic?.value?.toString(Charset.forName("UTF-8"))
        Log.d(TAG, "onCharacteristicChanged: ")
        Log.d(TAG, "receive $address : $data")
    }
    /**
     * Receives true on STATE_CONNECTED, before discovery finishes, and false on
     * STATE_DISCONNECTED.
     */
    interface OnSocksConnectListener {
        fun connectChange(connected: Boolean)
    }
}
