/*
 * Finds up to two BLE peripherals advertising the sock name, connects to each, and relays their
 * connection changes and notification text to two optional listeners. Control runs openBLE scan,
 * then connect(device), then setMtu(128) on success, then openNotify once the MTU changes, then a
 * delayed settings query through send after subscription succeeds. Each device's NotifyListener
 * reassembles split JSON and hands it to refreshTempUI, which merges temperatures when two socks
 * are held. The singleton shares devices, lastTemps, isConnect and isClose, and init must run
 * first because it sets application and seeds the two temperature slots.
 */
package com.galvabex.hotsocks.bluetooth

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.galvabex.hotsocks.R

import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object GattSocksPresenter {

    private val TAG = "GattSocksPresenter"

    private const val DEVICE_SOCK_NAME = "iwy-socks"
    private const val SOCK_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    private const val SOCK_NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
    private const val SOCK_WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"

    /**
     * lateinit, so a toast in openBLE before init throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    /**
     * Bound to the main looper, so runOnUI and the delayed query in NotifyListener run on the UI
     * thread, where the toasts are shown.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Copy-on-write so send's background thread iterates a snapshot while scan callbacks add
     * entries; discovery order fixes each device's index for the state listener and devices[0] in
     * refreshTempUI.
     */
    var devices = CopyOnWriteArrayList<BleDevice>()
    var writers = HashMap<String, BluetoothGattCharacteristic>()
    /**
     * Slot 0 holds the latest temperature of devices[0] and slot 1 that of the other sock.
     */
    var lastTemps = ArrayList<Int>(2)
    /**
     * One flag for all devices: any connect success sets it and any disconnect clears it.
     */
    var isConnect: Boolean = false
    /**
     * Set by close so onDisConnected stops reconnecting; openBLE clears it again.
     */
    var isClose: Boolean = false

    var gattNotifyListener: PresenterGattNotifyListener? = null
    var gattStateListener: PresenterGattStateListener? = null

    fun init(app: Application) {
        application = app
        BleManager.getInstance().init(app)
        BleManager.getInstance().enableLog(true)
            .setReConnectCount(3, 5000)
            .setOperateTimeout(5000)
        // Seeds both slots; without them the indexed writes in refreshTempUI and close would throw
        // IndexOutOfBoundsException.
        lastTemps.add(0)
        lastTemps.add(0)
    }

    fun openBLE() {
        Log.d(TAG, "openBLE: ")
        if (!BleManager.getInstance().isSupportBle()) {
            Log.d(TAG, "openBLE: not support")
            Toast.makeText(application, R.string.device_not_super, Toast.LENGTH_LONG).show()
            return
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            Log.d(TAG, "openBLE: not enable")
            Toast.makeText(application, R.string.please_open_bluetooth, Toast.LENGTH_LONG).show()
            return
        }

        // No rescan when two devices are held and the last connection event was a success.
        if (devices.size >= 2 && isConnect) {
            return
        }

        // Re-arms automatic reconnection after an earlier close.
        isClose = false
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Log.d(TAG, "onScanStarted: ${success}")
                runOnUI { Toast.makeText(application, R.string.start_connect_devices, Toast.LENGTH_LONG).show() }
            }

            override fun onScanning(bleDevice: BleDevice?) {
                Log.d(TAG, "onScanning: ${bleDevice?.key}")
                // Matches on advertised name; repeat scan results of a held sock's mac are ignored.
                if (DEVICE_SOCK_NAME == bleDevice?.device?.name) {
                    if (devices.size == 0) {
                        devices.add(bleDevice)
                        connect(bleDevice)
                    } else if (devices.none { it.mac == bleDevice.mac }) {
                        devices.add(bleDevice)
                        connect(bleDevice)
                    }
                }
                // Stops scanning once both socks are held, so no third device is added.
                if (devices.size >= 2) {
                    BleManager.getInstance().cancelScan()
                }
            }

            override fun onScanFinished(bleDevices: MutableList<BleDevice>?) {
                Log.d(TAG, "onScanFinished: ${devices.size}")
                // Only zero or one found socks get a toast; two finish silently.
                when (devices.size) {
                    0 -> runOnUI { Toast.makeText(application, R.string.device_not_found, Toast.LENGTH_LONG).show() }
                    1 -> runOnUI { Toast.makeText(application, R.string.one_device_found, Toast.LENGTH_LONG).show() }
                    else -> {}
                }
            }
        })
    }


    fun send(jsonStr: String) {
        Log.d(TAG, "send: $jsonStr")
        // Kotlin's toByteArray encodes as UTF-8; the same bytes go to every device.
        val data = jsonStr.toByteArray()
        // Writes run in held-device order on a fresh thread with 800 ms after each, then 500 ms
        // more; with two socks the writes start at 0 and 800 ms and the close check runs near 2100
        // ms.
        Thread {
            for (device in devices) {
                BleManager.getInstance().write(
                    device,
                    SOCK_SERVICE_UUID,
                    SOCK_WRITE_UUID,
                    data,
                    false,
                    WriterListener
                )
                Thread.sleep(800)
            }
            Thread.sleep(500)
            // A payload containing ":0," closes every connection once all writes have been issued.
            if (jsonStr.contains(":0,")) close()
        }.start()
    }

    fun close() {
        Log.d(TAG, "close: ")
        // Set before disconnecting so the resulting onDisConnected callbacks skip connect().
        isClose = true
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        isConnect = false
        lastTemps[0] = 0
        lastTemps[1] = 0
        // Emptying the list makes the next openBLE scan and pair from scratch.
        devices.clear()
    }

    fun runOnUI(action: Runnable) {
        handler.post(action)
    }

    /**
     * Reconnects only held devices whose state is STATE_DISCONNECTED; connected or connecting ones
     * are left alone.
     */
    fun connect() {
        for (device in devices) {
            val connectState = BleManager.getInstance().getConnectState(device)
            Log.d(TAG, "${device.mac} connect state: ${connectState}")
            if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
                connect(device)
            }
        }
    }

    fun connect(bleDevice: BleDevice) {
        // Already connected devices get no new callback.
        if (!BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {

                override fun onStartConnect() {
                    Log.d(TAG, "onStartConnect: ${bleDevice?.key}")
                }

                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                    Log.d(TAG, "onConnectFail: ${bleDevice?.key}")
                }

                override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                    Log.d(TAG, "onConnectSuccess: ${bleDevice?.key}")
                    // indexOf gives -1 when the device is no longer held, for example after close
                    // cleared the list.
                    val index = devices.indexOf(bleDevice)
                    gattStateListener?.onStateChange(index, 1)
                    isConnect = true
                    // The MTU request starts the chain that ends in the notification subscription.
                    setMtu(bleDevice!!, 128)
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    bleDevice: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    Log.d(TAG, "onDisConnected: ${bleDevice?.key}")
                    val index = devices.indexOf(bleDevice)
                    gattStateListener?.onStateChange(index, 0)
                    // Cleared even if the other sock is still connected.
                    isConnect = false
                    if (!isClose) {
                        // Retries every disconnected held device, not only this one.
                        connect()
                    }
                }
            })
        }
    }

    fun setMtu(bleDevice: BleDevice, mtu: Int) {
        BleManager.getInstance().setMtu(bleDevice, mtu, object : BleMtuChangedCallback() {
            // On failure the chain stops, so this device never subscribes to notifications.
            override fun onSetMTUFailure(exception: BleException) {
                Log.d(TAG, "onsetMTUFailure${exception}")
            }

            override fun onMtuChanged(mtu: Int) {
                Log.d(TAG, "onMtuChanged: $mtu")
                openNotify(bleDevice)
            }
        })
    }

    private fun openWriter(bleDevice: BleDevice) {
    }

    /**
     * Shared by all writes; it only logs each outcome.
     */
    private object WriterListener : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
            Log.d(TAG, "onWriteSuccess: ${justWrite?.toString(Charsets.UTF_8) ?: ""}")

        }

        override fun onWriteFailure(exception: BleException?) {
            Log.d(TAG, "onWriteFailure: ${exception}")
        }
    }


    private fun refreshTempUI(bleDevice: BleDevice, notify: String) {
        // Parsed in every case, so malformed JSON fails here even when the raw string would be
        // forwarded.
        val notifyObj = JSON.parseObject(notify, SockBleNotify::class.java)
        // With exactly two socks the listener sees the higher latest temperature: A sends 38
        // giving 38 against slot 1's 0, B sends 41 giving 41, then A sends 40 giving max(40, 41) =
        // 41.
        if (devices.size == 2) {
            // keep the latest temperature of each sock and report the higher one
            if (bleDevice.mac == devices[0].mac) {
                lastTemps[0] = notifyObj.temp
            } else {
                lastTemps[1] = notifyObj.temp
            }
            notifyObj.temp = lastTemps[0].coerceAtLeast(lastTemps[1])
            // The merged value is re-serialised from the SockBleNotify object rather than
            // forwarding the device's text.
            gattNotifyListener?.onNotify(JSON.toJSONString(notifyObj))
        } else {
            gattNotifyListener?.onNotify(notify)
        }
    }

    fun openNotify(bleDevice: BleDevice) {
        val notifyUUID = UUID.fromString(SOCK_NOTIFY_UUID)
        val gatt = BleManager.getInstance().getBluetoothGatt(bleDevice)
        val serviceUUID = UUID.fromString(SOCK_SERVICE_UUID)

        val notifyCharacteristic = gatt.getService(serviceUUID)
            .getCharacteristic(notifyUUID)

        // A new NotifyListener per subscription gives each device its own reassembly buffer.
        BleManager.getInstance().notify(
            bleDevice,
            SOCK_SERVICE_UUID,
            SOCK_NOTIFY_UUID,
            NotifyListener(bleDevice)
        )
    }

    private class NotifyListener constructor(var device: BleDevice) : BleNotifyCallback() {
        /**
         * Holds fragments of one JSON message until a piece ends with a closing brace.
         */
        var notifyBuilder = StringBuilder()
        override fun onNotifySuccess() {
            Log.d(TAG, "onNotifySuccess: ")
            handler.postDelayed({
                // send writes to every held device, so each sock's subscription triggers the query
                // for all of them.
                send("AT+SETTING?\r\n")
            }, 100)
        }

        override fun onNotifyFailure(exception: BleException?) {
            Log.d(TAG, "onNotifyFailure: ")
        }

        override fun onCharacteristicChanged(data: ByteArray?) {
            if (data == null) {
               return
            }
            // Trimming drops surrounding whitespace such as a trailing CR LF, so the brace checks
            // see the real last character.
            val notify = String(data, Charset.forName("UTF-8")).trim()
            Log.d(TAG, "onCharacteristicChanged: $notify")


            // A whole object in one notification skips the buffer.
            if (notify.startsWith("{") && notify.endsWith("}")) {
                refreshTempUI(device, notify)
                return
            }

            // a JSON message split over several notifications is collected until its closing brace
            if (notify.startsWith("{")) {
                // A new opening brace discards any unfinished earlier fragment.
                notifyBuilder = StringBuilder()
                notifyBuilder.append(notify)
            } else {
                // A complete message empties the buffer; a tail whose start was lost is dropped.
                if (notify.endsWith("}")) {
                    notifyBuilder.append(notify)
                    Log.d(TAG, "notify: $notifyBuilder")
                    // For example, {"temp":3 then 8} join into {"temp":38}, which is dispatched,
                    // and the buffer is then reset.
                    if (notifyBuilder.startsWith("{")) refreshTempUI(device, notifyBuilder.toString())
                    notifyBuilder = StringBuilder()
                } else {
                    // Middle fragments are appended and wait for the closing piece.
                    notifyBuilder.append(notify)
                }
            }

        }

    }
}
