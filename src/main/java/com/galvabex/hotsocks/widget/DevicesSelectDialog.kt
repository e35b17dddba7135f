/*
 * Dialog that lists nearby BLE devices while it is open and saves the address of the one picked.
 * show starts a scan whose results are posted to the main looper, filtered by label and appended
 * to the list. Tapping a row writes that row's address under key in the shared preferences file
 * and then dismisses the dialog, which stops the scan.
 */
package com.galvabex.hotsocks.widget

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.galvabex.hotsocks.R
import com.galvabex.hotsocks.storage.AppSharedPreferences

class DevicesSelectDialog(context: Context, val key: String) : BaseBottomDialog(context) {
    private val TAG: String = "DevicesSelectDialog"
    private lateinit var deviceListView: ListView
    private lateinit var adapter: DeviceListAdapter
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var handler: Handler = Handler(Looper.getMainLooper())
    private var bleScanner: BluetoothLeScanner? = null

    /**
     * As an object, one adapter serves every dialog instance, so devices found in an earlier
     * dialog stay listed. bleDevices holds the shown labels and address holds the matching
     * addresses at the same positions.
     */
    private object DeviceListAdapter : BaseAdapter() {

        var bleDevices: ArrayList<String> = ArrayList()
        var address: ArrayList<String> = ArrayList()

        override fun getCount(): Int {
            return bleDevices.size
        }

        override fun getItem(position: Int): Any {
            return bleDevices[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Builds a new centered TextView for every row instead of reusing convertView.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val tv = TextView(parent?.context).apply {
                gravity = Gravity.CENTER
                text = bleDevices[position]
                textSize = 22F

            }
            return tv
        }
    }

    override fun onCreate() {
        super.onCreate()
        window!!.attributes = window!!.attributes.apply {
            gravity = Gravity.CENTER
        }
        setContentView(R.layout.dialog_device_select)
        deviceListView = findViewById(R.id.devices_list)
        adapter = DeviceListAdapter
        deviceListView.adapter = adapter
        deviceListView.setOnItemClickListener { parent, view, position, id ->
            val address = adapter.address[position]
            Log.d(TAG, "select: $address")

            val asp = AppSharedPreferences.getSharedPreferences(context).edit()
            asp.putString(key, address)
            asp.apply()
            asp.commit()
            // Posted, so dismiss runs after this click callback returns.
            handler.post {
                dismiss()
            }
        }
    }

    override fun show() {
        super.show()
        startScanBle()

    }

    override fun dismiss() {
        super.dismiss()
        stopScanBle()
    }

    private fun startScanBle() {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        // bluetoothLeScanner is null while Bluetooth is off; then no scan starts and the list
        // keeps what it already had.
        bleScanner = bluetoothAdapter?.bluetoothLeScanner
        if (bleScanner != null) {
            bleScanner!!.startScan(bleScanCallback)
        } else {
            Log.d(TAG, "scanner is null ")
        }

    }

    private fun stopScanBle() {
        Log.d(TAG, "stopScanBle: ")
        // Does nothing when no scanner was obtained.
        bleScanner?.stopScan(bleScanCallback)
    }

    var bleScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            Log.d(TAG, "onScanResult: ${result?.device?.address}")
            // Posting to the main looper keeps list changes and notifyDataSetChanged on the UI
            // thread.
            handler.post {
                // A missing name or address shows as "null" in the label, and a result is added
                // only when its exact label is not yet listed.
                val device = "${result?.device?.name} ${result?.device?.address} "
                if (!adapter.bleDevices.contains(device)) {
                    adapter.address.add(result?.device?.address.toString())
                    adapter.bleDevices.add(device)
                    adapter.notifyDataSetChanged()
                }
            }

        }

    }

}
