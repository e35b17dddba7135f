/*
 * Drives the main screen for a pair of heated socks. It turns the degree ring, the quick-heat
 * switch, three preset labels and a timer list into calls on SocksDevicePresenter, and repaints
 * the screen from device data. Device state comes back two ways: SocksDevicePresenter calls
 * onUpdate through ISocksView with a map of devices, and GattSocksPresenter reports connection
 * changes and JSON notifications through two listener objects. Both presenters are set up in
 * onCreate, opened in onResume only after the location, Bluetooth and permission checks pass, and
 * closed in onStop. The chosen temperature is kept in Celsius in degreeTemp and converted to
 * Fahrenheit only for display.
 */
package com.galvabex.hotsocks

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.galvabex.hotsocks.adapter.HotSocksTimeSelectAdapter
import com.galvabex.hotsocks.bluetooth.GattSocksPresenter
import com.galvabex.hotsocks.bluetooth.PresenterGattNotifyListener
import com.galvabex.hotsocks.bluetooth.PresenterGattStateListener
import com.galvabex.hotsocks.bluetooth.SockBleNotify
import com.galvabex.hotsocks.bluetooth.SocksDevicePresenter
import com.galvabex.hotsocks.model.BleDataModel
import com.galvabex.hotsocks.model.TemperatureUnit
import com.galvabex.hotsocks.storage.AppSharedPreferences
import com.galvabex.hotsocks.view.ISocksView
import com.galvabex.hotsocks.widget.CustomDegreeRing
import com.galvabex.hotsocks.widget.CustomItemDecoration
import com.galvabex.hotsocks.widget.FeedbackDialog
import com.galvabex.hotsocks.widget.MyBatteryView
import com.galvabex.hotsocks.widget.RegisterDialog
import com.kongzue.dialogx.dialogs.MessageDialog
import com.permissionx.guolindev.PermissionX

/**
 * Serves as the click listener for its own buttons, as the item listener of the timer list, and as
 * the ISocksView that SocksDevicePresenter reports to.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, HotSocksTimeSelectAdapter.OnItemClickListener,
    ISocksView {

    companion object {
        const val TAG = "MainActivity"
        const val DEGREE_INDEX_KEY = "degree_index"
        const val TIMER_DURATION_KEY = "duration"
        const val HOT_LEVEL_KEY = "level"
        const val START_TIME_KEY = "startTime"
    }

    private lateinit var leftSocksIcon: ImageView
    private lateinit var rightSocksIcon: ImageView
    private lateinit var leftSocksSelectStatus: ImageView
    private lateinit var rightSocksSelectStatus: ImageView
    private lateinit var temperatureC: TextView
    private lateinit var temperatureF: TextView
    private lateinit var tempUnitText: TextView
    private lateinit var leftSocksBattery: MyBatteryView
    private lateinit var rightSocksBattery: MyBatteryView
    private lateinit var degreeSelectNumber: TextView
    private lateinit var degreeRing: CustomDegreeRing
    
    private lateinit var quickLevelSwitch: Switch
    private lateinit var powerOff: TextView

    /**
     * Holds the 40, 50 and 60 degree preset labels in that order. A label's list position p maps
     * to ring index (p + 1) * 5, and both the select callback and refreshTemp rely on that order.
     */
    private val quickSelectItem = ArrayList<TextView>()
    /**
     * Holds the scale labels for 30 to 70 degrees in steps of 10; refreshUI relabels them when the
     * unit changes.
     */
    private val scaleTemperature = ArrayList<TextView>()
    /**
     * Cached copy of the saved unit, reloaded by refreshUI. refreshDegreeText reads it, so
     * refreshUI must run before the number can appear in the right unit.
     */
    private var temperatureUnit: TemperatureUnit = TemperatureUnit.C

    /**
     * Target temperature in Celsius. It is 0 after power-off, 30 to 70 in steps of 2 from the
     * ring, or 71 for quick heat.
     */
    private var degreeTemp: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        leftSocksIcon = findViewById<ImageView>(R.id.socksLeft)
        rightSocksIcon = findViewById<ImageView>(R.id.socksRight)

        leftSocksSelectStatus = findViewById<ImageView>(R.id.socks_left_select_status)
        rightSocksSelectStatus = findViewById<ImageView>(R.id.socks_right_select_status)

        temperatureC = findViewById<TextView>(R.id.temperature_C)
        temperatureC.setOnClickListener(this)
        temperatureF = findViewById<TextView>(R.id.temperature_F)
        temperatureF.setOnClickListener(this)
        tempUnitText = findViewById<TextView>(R.id.temp_unit)
        leftSocksBattery = findViewById<MyBatteryView>(R.id.socks_left_battery)
        rightSocksBattery = findViewById<MyBatteryView>(R.id.socks_right_battery)
        val timeSelectView = findViewById<RecyclerView>(R.id.heating_time_view)

        powerOff = findViewById<TextView>(R.id.power_off)
        powerOff.setOnClickListener(this)

        // Both scroll directions are turned off so the timer options stay fixed in one row.
        timeSelectView.layoutManager = object : LinearLayoutManager(this, HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        val timeSelectAdapter = HotSocksTimeSelectAdapter()
        timeSelectAdapter.itemClickListener = this
        timeSelectView.adapter = timeSelectAdapter
        timeSelectView.isScrollContainer = false
        timeSelectView.addItemDecoration(CustomItemDecoration(this))

        // 反馈打开
        findViewById<View>(R.id.feedback_ic).setOnClickListener(this)

        degreeSelectNumber = findViewById<TextView>(R.id.degreeNum)
        degreeRing = findViewById<CustomDegreeRing>(R.id.degree_selector)
        degreeRing.degreeSelectListener = (object : CustomDegreeRing.OnDegreeSelectListener {
            override fun select(index: Int) {
                Log.d(TAG, "select: $index")

                // Maps the ring position to Celsius. A negative index gives 0, 21 or more gives
                // the quick-heat value 71, and anything else gives 30 + 2 * index, for example
                // index 5 gives 40 and index 20 gives 70.
                val selectDegree = if (index < 0 ) 0 else if (index >= 21) 71 else 30 + index * 2

                degreeTemp = selectDegree
                refreshDegreeText()
                // Each ring selection sends the new target to the device at once.
                SocksDevicePresenter.setTemp(degreeTemp)
                val quickHeatOnState = quickLevelSwitch.isChecked
                // All preset dots are reset to grey first, so at most one is red after this step.
                quickSelectItem.forEach {
                    it.background = getDrawable(R.drawable.ic_dot_gray)
                }
               // Only indexes 5, 10 and 15 match a preset (40, 50 and 60 °C). For example, index
               // 10 gives itemIndex 2 and lights quickSelectItem[1].
               if (index > 0) {
                   if (index % 5 == 0) {
                       val itemIndex = index / 5
                       if (itemIndex <= quickSelectItem.size) {
                           quickSelectItem[itemIndex - 1].background = getDrawable(R.drawable.ic_dot_red)
                       }
                   }
               }
                // Any normal position clears quick heat, which keeps the switch in line with the
                // ring.
                if (index < 21) {
                    quickLevelSwitch.isChecked = false
                }
            }
        })
        quickLevelSwitch = findViewById<Switch>(R.id.quick_heat)
        quickLevelSwitch.setOnCheckedChangeListener { button, isCheck ->
            Log.d(TAG, "isCheck: $isCheck ")
            // Turning quick heat on sets 71 °C and sends it directly, then parks the ring at index
            // 21.
            if (isCheck) {
                degreeTemp = 71
                refreshDegreeText()
                SocksDevicePresenter.setTemp(degreeTemp)
                degreeRing.setIndex(21, false)
                Toast.makeText(this, R.string.quick_hoting_on, Toast.LENGTH_LONG).show()
            } else {
                // Turning quick heat off moves the ring only if it still sits at the quick-heat
                // position. Index 15 is the 60 °C position (30 + 15 * 2).
                if (degreeRing.currentIndex == 21) {
                    degreeRing.setIndex(15)
                }
            }
        }

        quickSelectItem.add(findViewById<TextView>(R.id.temp_40))
        quickSelectItem.add(findViewById<TextView>(R.id.temp_50))
        quickSelectItem.add(findViewById<TextView>(R.id.temp_60))
        quickSelectItem.forEach {
            it.setOnClickListener(onQuickSelectClick)
        }
        scaleTemperature.add(findViewById<TextView>(R.id.scale_30))
        scaleTemperature.add(findViewById<TextView>(R.id.scale_40))
        scaleTemperature.add(findViewById<TextView>(R.id.scale_50))
        scaleTemperature.add(findViewById<TextView>(R.id.scale_60))
        scaleTemperature.add(findViewById<TextView>(R.id.scale_70))

        findViewById<View>(R.id.socksLeftLayout).setOnClickListener(this)
        findViewById<View>(R.id.socksRightLayout).setOnClickListener(this)

        findViewById<View>(R.id.socksLeftLayout).setOnLongClickListener {
            Log.d(TAG, "onLongClick: leftSocks")
            true
        }
        findViewById<View>(R.id.socksRightLayout).setOnLongClickListener {

            Log.d(TAG, "onLongClick: rightSocks")
            true
        }

        if (AppSharedPreferences.isFirstStart(this)) {
            AppSharedPreferences.saveStorageVersion(this)
            RegisterDialog(this).show()
        }
        // Applies the saved unit to the labels and the degree number before any device data
        // arrives.
        refreshUI()

        // This activity is passed in as the ISocksView, so the presenter's updates arrive in
        // onUpdate below.
        SocksDevicePresenter.init(application, this)
        // The state and notify callbacks are routed to the two listener objects defined below.
        // They are assigned before init so they are in place when init starts.
        GattSocksPresenter.gattStateListener = presenterGattStateListener
        GattSocksPresenter.gattNotifyListener = gattNotifyListener
        GattSocksPresenter.init(application)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
        // Runs on every resume and checks, in order, location, Bluetooth, BLE support and then
        // permissions. Only the last branch opens the presenters, and onStop closes them again.
        if (!locationOpen()) {
            MessageDialog.build().setTitle(getString(R.string.open_location_title))
                .setMessage(getString(R.string.open_location_message))
                .setOkButton(getString(R.string.ok))
                .setOkButtonClickListener { dialog, _ ->
                    dialog.dismiss()
                    // Accepting opens the system settings screen and finishes this activity
                    // instead of waiting for the user to come back.
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    finish()
                    false
                }.setCancelButton(getString(R.string.cancle))
                .show()
        } else if (!bluetoothEnable()) {
            MessageDialog.build().setTitle(getString(R.string.open_bluetooth))
                .setMessage(getString(R.string.open_bluetooth_detail))
                .setOkButton(getString(R.string.ok))
                .setOkButtonClickListener { dialog, _ ->
                    dialog.dismiss()
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    finish()
                    false
                }.setCancelButton(getString(R.string.cancle))
                .show()
        } else if (!SocksDevicePresenter.supportBle()) {
            Toast.makeText(this, "won't support devices", Toast.LENGTH_LONG).show()
        } else {
            permissionAllGranted()
        }
    }

    private fun locationOpen(): Boolean {
        return SocksDevicePresenter.locationOpen()
    }

    private fun bluetoothEnable() : Boolean {
        return SocksDevicePresenter.bluetoothEnable()
    }

    private fun permissionAllGranted(): Boolean {

        val permission = ArrayList<String>()
        permission.add(Manifest.permission.ACCESS_FINE_LOCATION)
        // Android 12 (S) and later also need the Bluetooth scan, connect and advertise runtime
        // permissions. On older versions only fine location is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission.add(Manifest.permission.BLUETOOTH_SCAN)
            permission.add(Manifest.permission.BLUETOOTH_CONNECT)
            permission.add(Manifest.permission.BLUETOOTH_ADVERTISE)
        }
        // The request runs asynchronously. BLE is opened in the callback only when every
        // permission is granted; otherwise a toast asks the user to grant them.
        PermissionX.init(this).permissions(permission).request{ allGranted, grantedList, deniedList->
            Log.d(TAG, "permissionAllGranted: $allGranted")
            if (allGranted) {
                SocksDevicePresenter.openBLE()
                GattSocksPresenter.openBLE()
            } else {
                runOnUiThread {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_LONG).show()
                }
            }
        }
        return false
    }

    private val onQuickSelectClick = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // A label at list position p maps to ring index (p + 1) * 5. For example, the 50 label
            // at position 1 gives index 10, which the select mapping turns into 30 + 10 * 2 = 50
            // °C.
            val index = (quickSelectItem.indexOf(view) + 1) * 5
            degreeRing.setIndex(index)
        }
    }

    /**
     * Pairs with onResume. Both presenters are closed whenever the screen is hidden and reopened
     * after the next successful permission check.
     */
    override fun onStop() {
        super.onStop()
        SocksDevicePresenter.close()
        GattSocksPresenter.close()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Handles taps on the feedback icon, the power button and the two unit buttons. The sock
     * layouts also use this listener, but they match no branch and do nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.feedback_ic -> {
                showFeedbackDialog()
            }
            R.id.power_off -> {
                showDeviceOffDialog()
            }
            R.id.temperature_C -> {
                selectTemperatureC()
            }

            R.id.temperature_F -> {
                selectTemperatureF()
            }
        }
    }

    /**
     * The unit is stored first, and refreshUI then reloads it from storage, so the saved value is
     * the single source for temperatureUnit.
     */
    private fun selectTemperatureC() {
        AppSharedPreferences.saveTemperatureUnit(this, TemperatureUnit.C)
        refreshUI()
    }
    
    private fun selectTemperatureF() {
        AppSharedPreferences.saveTemperatureUnit(this, TemperatureUnit.F)
        refreshUI()
    }

    private fun showFeedbackDialog() {
        FeedbackDialog(this).show()
    }

    /**
     * The device is switched off only from this dialog's OK button.
     */
    private fun showDeviceOffDialog() {
        MessageDialog.build().setTitle(this@MainActivity.resources.getString(R.string.tips))
            .setMessage(this@MainActivity.resources.getString(R.string.close_device_tips))
            .setCancelButton(this@MainActivity.resources.getString(R.string.cancle))
            .setOkButton(this@MainActivity.resources.getString(R.string.ok)) { dialog, data ->
                dialog?.dismiss()
                deviceOff()
                return@setOkButton true
            }.show()
    }

    /**
     * Puts the screen into the off state: grey icons, empty batteries, number 0 and the ring at
     * -1, which the select mapping treats as 0. It then tells the presenter to switch the device
     * off.
     */
    private fun deviceOff() {
        releaseIcon()
        degreeTemp = 0
        refreshDegreeText()
        degreeRing.setIndex(-1, false)
        SocksDevicePresenter.deviceOff()
        refreshSocksIcon(0)
        // The ring is set to -1 before the switch is cleared, because the switch listener moves
        // the ring to 15 whenever currentIndex is 21.
        if (quickLevelSwitch.isChecked) {
            quickLevelSwitch.isChecked = false
        }

        Toast.makeText(this, R.string.power_off_note, Toast.LENGTH_LONG).show()
    }

    private fun releaseIcon() {
        leftSocksIcon.setImageResource(R.drawable.ic_socks_grey)
        rightSocksIcon.setImageResource(R.drawable.ic_socks_grey)
        powerOff.setBackgroundResource(R.drawable.ic_power_gray)
        leftSocksBattery.setPower(0)
        rightSocksBattery.setPower(0)
    }
    
    /**
     * Only the labels change with the unit. The presets stay at 40, 50 and 60 °C, so in Fahrenheit
     * they read 104, 122 and 140.
     */
    private fun refreshUI() {
        temperatureUnit = AppSharedPreferences.getTemperatureUnit(this)
        if (temperatureUnit == TemperatureUnit.C) {
            temperatureC.setBackgroundResource(R.drawable.bg_temperature_light_left)
            temperatureF.setBackgroundResource(R.drawable.bg_temperature_gray_right)
            for (i in 0 until quickSelectItem.size) {
                quickSelectItem[i].text = "${40 + 10 * i}℃"
            }

            for (i in 0 until scaleTemperature.size) {
                scaleTemperature[i].text = "${30 + 10 * i}℃"
            }
        } else {
            temperatureC.setBackgroundResource(R.drawable.bg_temperature_gray_left)
            temperatureF.setBackgroundResource(R.drawable.bg_temperature_light_right)
            for (i in 0 until quickSelectItem.size) {
                // Example: i = 1 gives 50 * 1.8 + 32 = 122 ℉. toInt drops any fraction.
                quickSelectItem[i].text = "${ ((40 + 10 * i) * 1.8 + 32).toInt() }℉"
            }

            for (i in 0 until scaleTemperature.size) {
                // Gives a scale of 86, 104, 122, 140 and 158 ℉ for 30 to 70 °C.
                scaleTemperature[i].text = "${ ((30 + 10 * i) * 1.8 + 32).toInt() }℉"
            }
        }
        refreshDegreeText()
    }
    
    private fun refreshDegreeText() {
        if (temperatureUnit == TemperatureUnit.C) {
            degreeSelectNumber.setText("" + degreeTemp)
            tempUnitText.setText("℃")
        } else {
            // The value is truncated, not rounded. For example, quick heat at 71 °C gives 127.8 +
            // 32 = 159.8, shown as 159.
            val f: Double = degreeTemp * 1.8
            degreeSelectNumber.setText("" + (f + 32).toInt())
            tempUnitText.setText("℉")
        }
    }

    /**
     * Positions 1 to 5 send 30, 45, 60, 90 and 120 minutes in seconds. Position 0 and any other
     * position send 0. The computed level is only logged.
     */
    override fun onItemClick(position: Int) {
        Log.d(TAG, "onItemClick: $position")
        val level = if (position > 0) 1 else 0
        val seconds = when (position) {
            1 -> 1800
            2 -> 2700
            3 -> 3600
            4 -> 5400
            5 -> 7200
            else -> 0
        }
        Log.d(TAG, "set timer: $level  $seconds")
        SocksDevicePresenter.setTime(seconds)
    }

    private fun notifyRefreshUI(notify: String) {
        // Parses the notification text as JSON into a SockBleNotify with fastjson. Only its temp
        // field is used afterwards.
        val bleNotify = JSON.parseObject<SockBleNotify>(notify, SockBleNotify::class.java)
        notifyRefreshUI(bleNotify)
    }

    private fun notifyRefreshUI(bleNotify: SockBleNotify) {
        Log.d(TAG, "onNotify: $bleNotify")
        refreshTemp(bleNotify.temp)
    }

    /**
     * Reverses the ring mapping with integer division: index = (temp - 30) / 2, so 45 gives 7 and
     * 60 gives 15. A temp of 71 gives 20, so one is added to reach the quick-heat index 21 and the
     * switch is turned on.
     */
    private fun refreshTemp(temp: Int) {
        Log.d(TAG, "refreshTemp: $temp")
        val index = (temp - 30) / 2   // 2 celsius = 1 degree
        if (temp == 71) {
            degreeRing.setIndex(index + 1, false)
            if (!quickLevelSwitch.isChecked) {
                quickLevelSwitch.isChecked = true
            }
        } else {
            degreeRing.setIndex(index, false)
            if (quickLevelSwitch.isChecked) {
                quickLevelSwitch.isChecked = false
            }
        }
        quickSelectItem.forEach {
            it.background = getDrawable(R.drawable.ic_dot_gray)
        }

        // Only exact preset temperatures light a dot. Values in between leave all three dots grey.
        when (temp) {
            40 -> {
                quickSelectItem[0].background = getDrawable(R.drawable.ic_dot_red)
            }

            50 -> {
                quickSelectItem[1].background = getDrawable(R.drawable.ic_dot_red)
            }

            60 -> {
                quickSelectItem[2].background = getDrawable(R.drawable.ic_dot_red)
            }
        }
        // degreeTemp is set last, so the displayed number matches the value the device reported.
        degreeTemp = temp
        refreshDegreeText()
    }

    /**
     * num is the number of devices in the map. A value of 0 greys both icons, 1 lights only the
     * left, and 2 lights both; any other count leaves the icons unchanged.
     */
    private fun refreshSocksIcon(num: Int) {
        when (num) {
            0 -> {
                leftSocksIcon.setImageResource(R.drawable.ic_socks_grey)
                rightSocksIcon.setImageResource(R.drawable.ic_socks_grey)
            }

            1 -> {
                leftSocksIcon.setImageResource(R.drawable.ic_socks_yellow)
                rightSocksIcon.setImageResource(R.drawable.ic_socks_grey)
            }

            2 -> {
                leftSocksIcon.setImageResource(R.drawable.ic_socks_yellow)
                rightSocksIcon.setImageResource(R.drawable.ic_socks_yellow)
            }
        }
    }

    /**
     * With one device, its qBat goes to the left bar and the right bar is set to 0. With two or
     * more, the first two keys in the map's iteration order fill left and right, so that order
     * decides which sock appears where.
     */
    private fun refreshBattery(dataMap: MutableMap<String, BleDataModel>) {
        if (dataMap.isEmpty()) {
            leftSocksBattery.setPower(0)
            rightSocksBattery.setPower(0)
        } else if (dataMap.size == 1) {
            dataMap.forEach {
                leftSocksBattery.setPower(it.value.qBat)
                rightSocksBattery.setPower(0)
            }
        } else {
            val keyList = ArrayList<String>()
            dataMap.keys.forEach {
                keyList.add(it)
            }
            if (keyList.size > 1) {
                leftSocksBattery.setPower(dataMap[keyList[0]]!!.qBat)
                rightSocksBattery.setPower(dataMap[keyList[1]]!!.qBat)
            }
        }
    }

    /**
     * The view changes run inside runOnUiThread. num is read at call time, but the map itself is
     * read only when the block runs.
     */
    override fun onUpdate(dataMap: MutableMap<String, BleDataModel>, data: BleDataModel?) {
        val num = dataMap.size
        runOnUiThread {
            // The temperature is refreshed only when a device record arrives with the update.
            data?.let { refreshTemp(it.temp) }
            refreshSocksIcon(num)
            refreshBattery(dataMap)
            refreshPowerOffIcon(num)
        }
    }

    /**
     * The power icon stays lit while at least one device is in the map.
     */
    private fun refreshPowerOffIcon(num: Int) {
        if (num > 0) {
            powerOff.setBackgroundResource(R.drawable.ic_power_light)
        } else {
            powerOff.setBackgroundResource(R.drawable.ic_power_gray)
        }
    }

    /**
     * Index 0 is the left sock and any other index is the right. Status 0 greys that sock; any
     * other status lights it and also lights the power icon.
     */
    private val presenterGattStateListener = object : PresenterGattStateListener {
        override fun onStateChange(index: Int, status: Int) {
            val sockIcon = if (index == 0) leftSocksIcon else rightSocksIcon
            val connectIcon = if (status == 0) R.drawable.ic_socks_grey else {
                powerOff.setBackgroundResource(R.drawable.ic_power_light)
                R.drawable.ic_socks_yellow
            }

            sockIcon.setImageResource(connectIcon)
        }
    }

    /**
     * Each notification is moved to the main thread before parsing, because notifyRefreshUI
     * updates views.
     */
    private val gattNotifyListener = object : PresenterGattNotifyListener {
        override fun onNotify(notify: String) {
            runOnUiThread {
                notifyRefreshUI(notify)
            }
        }
    }

    private fun deviceOpen() {
    }

    private fun initData() {

    }

}
