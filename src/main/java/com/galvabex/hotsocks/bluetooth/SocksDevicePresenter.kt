/*
 * Runs the app's BLE loop with the sock devices: it scans for advertisers named iwy, decodes the
 * readings packed into each one's first service UUID, and pushes every device's latest reading
 * plus the hottest one to the ISocksView. Commands such as temperature, time or power-off are not
 * sent over a connection. They are queued as UUID prefixes, and a worker thread advertises them to
 * each known MAC. Scanning and advertising take turns: queuing a command stops the scan, and the
 * send loop restarts scanning once the queue is empty. A second worker drops devices whose last
 * reading is older than 5 s. init must run before anything else, then openBLE starts the loops and
 * close ends them.
 */
package com.galvabex.hotsocks.bluetooth

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.text.TextUtils
import android.util.Log
import com.a1anwang.okble.client.scan.BLEScanResult
import com.a1anwang.okble.client.scan.DeviceScanCallBack
import com.a1anwang.okble.client.scan.OKBLEScanManager
import com.a1anwang.okble.server.advertise.OKBLEAdvertiseCallback
import com.a1anwang.okble.server.advertise.OKBLEAdvertiseData
import com.a1anwang.okble.server.advertise.OKBLEAdvertiseSettings
import com.galvabex.hotsocks.model.BleDataModel
import com.galvabex.hotsocks.view.ISocksView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SocksDevicePresenter {
    private const val DEVICE_NAME = "iwy"
    private const val TAG = "SocksDevicePresenter"
    private lateinit var mApp: Application
    private lateinit var mScanManager: OKBLEScanManager
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Each scan lasts this many milliseconds, then it is stopped and restarted 1000 ms later.
     */
    private const val SCAN_RATE: Long = 10 * 1000

    private var mScanCallback: SocksDevicePresenter? = null
    private var onRunning = false
    private var onScanning = false
    /**
     * Stays true for 5 s after deviceOff, so the send loop does not restart scanning during that
     * window.
     */
    private var isDeviceOff = false

    // Map存放扫描到的结果，可以扫描到对象，比对temp谁大显示谁
    private val mBleDataMap = ConcurrentHashMap<String, BleDataModel>()

    /**
     * Outgoing UUID prefixes from uuidFromData. The send loop sends only the newest entry and
     * clears the rest.
     */
    private val mSendMessageList = CopyOnWriteArrayList<String>()

    private var socksView: ISocksView? = null

    private const val ADV_NAME = "WYS" //广播服务设置的名字
    private var advManager: MyOKBLEAdvertiseManager? = null

    /**
     * Must be called first: mApp and mScanManager are lateinit, so any earlier call throws.
     */
    fun init(app: Application, view: ISocksView) {
        mApp = app
        mScanCallback = this
        mScanManager = OKBLEScanManager(app)
        mScanManager.setScanCallBack(scanCallback)
        socksView = view
    }

    fun locationOpen(): Boolean {
        return mScanManager.isLocationServiceEnable
    }

    fun bluetoothEnable(): Boolean {
        return mScanManager.bluetoothIsEnable()
    }

    fun supportBle(): Boolean {
        return mScanManager.isSupportBLE
    }

    /**
     * onRunning makes repeat calls no-ops, so the two worker threads are started only once per
     * run.
     */
    fun openBLE() {
        if (onRunning) return
        onRunning = true
        scanBle()
        Thread(sendData).start()
        Thread(checkBleDataAvailable).start()
    }

    /**
     * Schedules itself again through mHandler, so it keeps cycling until stopScan clears the
     * handler's callbacks. removeCallbacksAndMessages drops anything still pending before the next
     * restart is posted.
     */
    private fun scanBle() {
        onScanning = true
        mScanManager.startScan()
        mHandler.postDelayed(Runnable {
            mScanManager.stopScan()
            mHandler.removeCallbacksAndMessages(null)
            mHandler.postDelayed({
                scanBle()
            }, 1000)
        }, SCAN_RATE)
    }

    private val scanCallback = object : DeviceScanCallBack {
        override fun onStartSuccess() {
            Log.d(TAG, "onStartSuccess: ")
        }

        override fun onBLEDeviceScan(device: BLEScanResult?, rssi: Int) {
            // Ignores results with a null device or name. It also ignores devices not named iwy
            // and those advertising no service UUID.
            val deviceName: String = device?.bluetoothDevice?.name ?: return
            // 过滤掉意外的数据
            if (DEVICE_NAME != deviceName || device.serviceUuids.size <= 0) return
            val uuid = device.serviceUuids[0]
            if (TextUtils.isEmpty(uuid)) return
            update(device.macAddress, uuid)
        }

        override fun onFailed(code: Int) {
            Log.d(TAG, "onFailed: $code")
        }
    }

    /**
     * The new model starts as the candidate, and any stored model with a strictly higher temp
     * replaces it. For example, if the new temp is 30 and the stored temps are 30 and 35, the 35
     * entry is shown; on a tie the new reading wins.
     */
    private fun update(mac: String, data: String) {
        Log.d(TAG, "update: $mac  $data")
        var dataModel = formatUuidString(data)
        mBleDataMap[mac] = dataModel
        // 应该显示的数据
        mBleDataMap.values.forEach {
            if (dataModel.temp < it.temp) {
                dataModel = it
            }
        }
        socksView?.onUpdate(mBleDataMap, dataModel)
    }

    fun close() {
        Log.d(TAG, "close: ")
        onRunning = false
        stopScan()
    }

    private fun stopScan() {
        mHandler.removeCallbacksAndMessages(null)
        if (mScanManager.isScanning) {
            mScanManager.stopScan()
        }
        onScanning = false
    }

    /**
     * The indices follow the 8-4-4-4-12 UUID text, so positions 8, 13, 18 and 23 are the hyphens
     * skipped between fields. Text not ending in ACEE gives a model with only receiveTime set.
     */
    private fun formatUuidString(uuid: String): BleDataModel {
        val dataModel = BleDataModel()
        dataModel.receiveTime = System.currentTimeMillis()
        if (uuid.endsWith("ACEE")) {
            // 数据解析
            val temp = uuid.substring(0, 4)
            dataModel.temp = hexToInt(temp)
            val level = uuid.substring(4, 6)
            dataModel.level = hexToInt(level)
            val charge = uuid.substring(6, 8)
            dataModel.charge = hexToInt(charge)
            dataModel.heat = hexToInt(uuid.substring(9, 11))
            dataModel.timer = hexToInt(uuid.substring(11, 13))
            dataModel.time = hexToInt(uuid.substring(14, 18))
            dataModel.vBat = hexToInt(uuid.substring(19, 21))
            dataModel.qBat = hexToInt(uuid.substring(21, 23))
            dataModel.deviceOn = "99" != uuid.substring(24, 26)
            Log.d(TAG, "formatUuidString: $dataModel")
        } else {
            Log.d(TAG, "formatUuidString: ugly data")
        }
        return dataModel
    }

    /**
     * The result has 4+4+4+4 hex groups and a trailing hyphen. The send loop appends the 12 hex
     * digits of the MAC without colons to complete a UUID that ParcelUuid.fromString accepts.
     */
    private fun uuidFromData(type: String, value: String): String {
        return "ACEF0001-" + getMsgId() + "-" + type + "-" + value + "-"
    }

    private var msgId = 1

    /**
     * Increments before returning, so the first id is 0002. After 65534 it wraps to 0000.
     */
    private fun getMsgId(): String {
        msgId = (msgId + 1) % 65535
        return intToHex(msgId)
    }

    private fun hexToInt(hex: String): Int {
        // Parses the text as hexadecimal; non-hex characters make Integer.decode throw
        // NumberFormatException.
        return Integer.decode("0x$hex")
    }

    // 转为4位十六进制字符串，不足补0
    private fun intToHex(value: Int): String {
        // Example: 26 becomes 1a, which is then padded to 001a.
        val hex = Integer.toHexString(value).replace("0x", "")
        return when (hex.length) {
            1 -> "000$hex"
            2 -> "00$hex"
            3 -> "0$hex"
            else -> hex
        }
    }

    private val sendData: Runnable = Runnable {

        sendDataTask()
    }

    /**
     * Each pass either idles 100 ms, restarting the scan if needed, or sends the newest queued
     * command to every MAC currently in mBleDataMap.
     */
    private fun sendDataTask() {
        if (advManager == null) {
            advManager = MyOKBLEAdvertiseManager(mApp).apply {
                setAdvName(ADV_NAME) //设置广播服务名
            }
        }

        val advertiseSettings = OKBLEAdvertiseSettings.Builder().setConnectable(false).build()
        //循环发送数据
        while (onRunning) {
            if (mSendMessageList.isEmpty()) {
                if (!onScanning && !isDeviceOff) {
                    scanBle()
                }
                Thread.sleep(100)
                continue
            }

            // Scanning is stopped so it does not run while the command is being advertised.
            stopScan()
            // 取值 (from a snapshot, as resetData may have emptied the list since the check above)
            val uuid: String = mSendMessageList.toTypedArray().lastOrNull() ?: continue
            // 清空集合
            mSendMessageList.clear()
            //遍历对象集合，发送给所有对象
            val macs = mBleDataMap.keys
            // Each MAC gets its own advertisement because the MAC forms the last UUID group. For
            // example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            macs.forEach { mac ->
                Log.d(TAG, "sendDataToDevice: $uuid${mac.replace(":", "")}")
                val data =
                    OKBLEAdvertiseData.Builder().setIncludeDeviceName(true).addServiceUuid(
                        ParcelUuid.fromString(
                            uuid + mac.replace(":", "")
                        )
                    ).build()
                advManager!!.startAdvertising(advertiseSettings, data, object : OKBLEAdvertiseCallback() {
                    override fun onStartSuccess() {
                        Log.d(TAG, "startAdvertising success: ")
                    }

                    override fun onStartFailure(errorCode: Int, errMsg: String?) {
                        Log.d(TAG, "startAdvertising Failure: ")
                    }

                })
                // Each advertisement runs for 800 ms with a 200 ms gap, so one command takes about
                // 1 s per known device.
                Thread.sleep(800)
                advManager!!.stopAdvertising()
                Log.d(TAG, "stopAdvertising ")
                Thread.sleep(200)
            }
        }
    }

    fun resetData() {
        mSendMessageList.clear()

    }

    /**
     * Queues the power-off command and blocks scan restarts for 5 s on a separate thread.
     */
    fun deviceOff() {
        isDeviceOff = true
        Log.d(TAG, "deviceOff")
        sendDataToDevice(uuidFromData("0003", "0099"))
        Thread {
            Thread.sleep(5 * 1000)
            isDeviceOff = false
            Log.d(TAG, "isDeviceOff: false")
        }.start()
    }

    fun setTemp(temp: Int) {
        Log.d(TAG, "setTemp: $temp")
        sendDataToDevice(uuidFromData("0001", intToHex(temp)))
        refreshBleDataMapTemp(temp)
    }

    /**
     * Also sets receiveTime, so the expiry task treats the devices as fresh after the local temp
     * change.
     */
    private fun refreshBleDataMapTemp(temp: Int) {
        val macs = mBleDataMap.keys
        macs.forEach { mac ->
            mBleDataMap[mac]?.temp = temp
            mBleDataMap[mac]?.receiveTime = System.currentTimeMillis()
        }
    }

    fun setTime(time: Int) {
        sendDataToDevice(uuidFromData("0002", intToHex(time)))

    }

    private fun sendDataToDevice(uuid: String) {
        mSendMessageList.add(uuid)
        stopScan()
    }

    private val checkBleDataAvailable = Runnable {
        checkBleDataAvailableTask()
    }

    /**
     * Checks only while scanning, so devices are not expired during send phases when no readings
     * can arrive. Each pass removes entries older than 5 s and pushes a refresh.
     */
    private fun checkBleDataAvailableTask() {
        while (onRunning) {
            if (mBleDataMap.isEmpty() || !onScanning) {
                Thread.sleep(5 * 1000)
                continue
            }
            val macs = mBleDataMap.keys
            macs.forEach { mac ->
                if (System.currentTimeMillis() - mBleDataMap[mac]!!.receiveTime > 5 * 1000) {
                    mBleDataMap.remove(mac)
                    update(mBleDataMap)
                }
            }
            Thread.sleep(5 * 1000)
        }
    }

    /**
     * An empty map sends a blank BleDataModel. Otherwise the model with the highest temp is shown.
     */
    private fun update(dataMap: Map<String, BleDataModel>) {
        if (dataMap.isNullOrEmpty()) {
            socksView?.onUpdate(mBleDataMap, BleDataModel())
            return
        }
        dataMap.values.maxByOrNull { it.temp }?.let {
            socksView?.onUpdate(mBleDataMap, it)
        }

    }

    fun testData() {
    }
}
