/*
 * Runs the GATT sock path end to end on Robolectric's Bluetooth shadows. StandInSocks advertises a
 * sock, the test gives the shadow connection a sock service, and notifications are fed straight
 * into the app's GATT callback. The tests then read the screen, the bytes last written to each
 * GATT and GattSocksPresenter's shared device list. Presenter work runs on background threads, so
 * every wait polls in real time with the main looper idled, and each test ends by destroying the
 * activity and waiting until no thread still runs code of the bluetooth package.
 */
package com.galvabex.hotsocks

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.galvabex.hotsocks.bluetooth.GattSocksPresenter
import com.galvabex.hotsocks.bluetooth.SocksPresenter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.UUID

/** GATT socks on the main screen and one GATT connection, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class GattSocksTest {

    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    private val macs = listOf("C0:98:E5:00:00:01", "C0:98:E5:00:00:02")
    /**
     * Null in tests that never start MainActivity, so stop() then has no activity to end.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun switchOn() = StandInSocks.switchOn(app)

    /** Stops the activity (which closes both presenters) and waits for every presenter thread to end. */
    @After
    fun stop() {
        // The safe calls skip the lifecycle steps when no MainActivity was started.
        controller?.pause()?.stop()?.destroy()
        // Presenter threads would otherwise outlive the test and disturb the next one.
        waitUntilNoThread("com.galvabex.hotsocks.bluetooth.")
    }

    @Test
    fun gattSocksShowTheHotterSockAndGreyADroppedOne() {
        val (a, b) = startWithTwoSocks()
        // Both socks received the settings query once the connection was set up.
        assertArrayEquals(AT, shadowOf(a).latestWrittenBytes)
        assertArrayEquals(AT, shadowOf(b).latestWrittenBytes)
        assertEquals(YELLOW, icon(R.id.socksLeft))
        assertEquals(YELLOW, icon(R.id.socksRight))

        // Sock A's temperature arrives split over two packets, "4" and "1", which join to 41; B
        // reports 38, so 41 is shown.
        notify(a, "{\"temp\":4", "1,\"heat\":1}")
        notify(b, "{\"temp\":38,\"heat\":1}")
        assertEquals("41", degree())

        shadowOf(a).notifyDisconnection(macs[0])
        main.idle()
        assertEquals(GREY, icon(R.id.socksLeft))
        assertEquals(YELLOW, icon(R.id.socksRight))
        // A second GATT object on the device means the app called connect again after the drop.
        assertEquals("a dropped sock is connected again", 2, shadowOf(a.device).bluetoothGatts.size)

        controller!!.pause().resume() // scans again, as a sock is down
        main.idle()
        // Sock B was never dropped; advertising it again must not add it twice to the shared list.
        StandInSocks.advertise(app, macs[1], SERVICE.toString(), "iwy-socks")
        main.idle()
        assertEquals("a rescan holds each sock once", macs, GattSocksPresenter.devices.map { it.mac })
    }

    @Test
    fun aSockFoundWhileASendWaitsLetsTheSendFinish() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.idle()
        val a = connect(macs[0])
        val off = "{\"power\":0,\"temp\":0}"
        GattSocksPresenter.send(off)
        // The send thread has written to sock A before the second sock turns up.
        assertTrue(waitFor { shadowOf(a).latestWrittenBytes.contentEquals(off.toByteArray()) })
        connect(macs[1]) // while the send thread waits 800 ms before its next sock
        // The shared list empties only when the send runs to its close, so a send stuck on the new
        // sock fails this wait.
        assertTrue("the send goes on to its close", waitFor { GattSocksPresenter.devices.isEmpty() })
    }

    @Test
    fun splitNotificationsJoinPerSockAndANewBraceDropsAnUnfinishedOne() {
        val (a, b) = startWithTwoSocks()
        // A's first message is left unfinished when a new brace starts another one, so its 50 is
        // dropped; B's message is also still open.
        notify(a, "{\"temp\":50,\"heat\":1,", "{\"temp\":")
        notify(b, "{\"temp\":4")
        // A's open message "{\"temp\":" gets "4" and then "4}", giving 44; B is still unfinished,
        // so 44 is shown.
        notify(a, "4", "4}")
        assertEquals("44", degree())
        // With no message open, this tail is discarded and the display stays at 44.
        notify(a, "5}") // a tail whose start was lost
        assertEquals("44", degree())
        // B's message ends here, trailing CR LF included, giving 48, which is now the higher.
        notify(b, "8}\r\n")
        assertEquals("48", degree())
    }

    @Test
    fun theHigherOfEachSocksLatestTemperatureIsShown() {
        val (a, b) = startWithTwoSocks()
        notify(a, "{\"temp\":38}")
        assertEquals("a sock not heard from counts 0", "38", degree())
        notify(b, "{\"temp\":41}")
        assertEquals("41", degree())
        notify(a, "{\"temp\":39}")
        assertEquals("41", degree())
        notify(b, "{\"temp\":30}")
        assertEquals("sock B's latest, not its highest, counts", "39", degree())
    }

    @Test
    fun socksPresenterWritesUtf8AndReconnectsWithoutAWriter() {
        // Only created, not resumed, so no MainActivity presenter takes part.
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val presenter = SocksPresenter(activity, macs[0])
        presenter.connect()
        val gatt = shadowOf(device(macs[0])).bluetoothGatts.single()
        // A write characteristic that allows both kinds of write; the string sent after that must
        // still arrive.
        val service = sockService(PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE) // as UART services set it
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(NOTIFY))
        shadowOf(gatt).notifyConnection(macs[0])
        // The first write on a new link enables notifications; this waits until something has been
        // written.
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        // Waits for the presenter's setup thread to end, so no later write overwrites what is
        // checked next.
        waitUntilNoThread(SocksPresenter::class.java.name)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        presenter.send("SET 45℃")
        // The ℃ sign takes three bytes in UTF-8, so a different charset would give other bytes.
        assertArrayEquals("SET 45℃".toByteArray(Charsets.UTF_8), shadowOf(gatt).latestWrittenBytes)
        shadowOf(gatt).notifyDisconnection(macs[0])
        presenter.send("SET 45℃")
        // The send after the drop opened a second GATT instead of writing to the dead one.
        assertEquals("a dropped link is connected again", 2, shadowOf(device(macs[0])).bluetoothGatts.size)

        val unconnected = SocksPresenter(activity, macs[1])
        // Sending more times than RETRY_COUNT must still open no more than RETRY_COUNT
        // connections.
        repeat(SocksPresenter.RETRY_COUNT + 2) { unconnected.send("SET 45℃") }
        val tries = shadowOf(device(macs[1])).bluetoothGatts
        assertEquals(SocksPresenter.RETRY_COUNT, tries.size)
        // If RETRY_COUNT were 3 this expects closed flags true, true, false: every earlier try
        // closed, the last still open.
        assertEquals("only the latest try stays open", List(tries.size - 1) { true } + false, tries.map { shadowOf(it).isClosed })
    }

    /**
     * Starts MainActivity as Android does; the two GATT socks advertise, the app connects each one, which answers
     * with the sock service, and the app subscribes and sends its settings query to both.
     */
    private fun startWithTwoSocks(): List<BluetoothGatt> {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.idle()
        val gatts = macs.map { connect(it) }
        // Moves the looper clock 200 ms ahead so tasks the presenter posted with a delay run.
        main.idleFor(Duration.ofMillis(200))
        waitFor { gatts.all { shadowOf(it).latestWrittenBytes.contentEquals(AT) } }
        // Lets the presenter's threads finish their start-up writes, so later checks see settled
        // bytes.
        waitUntilNoThread("com.galvabex.hotsocks.bluetooth.GattSocksPresenter")
        return gatts
    }

    /** The GATT sock at [mac] advertises; the app connects it, and it answers with the sock service. */
    private fun connect(mac: String): BluetoothGatt {
        StandInSocks.advertise(app, mac, SERVICE.toString(), "iwy-socks")
        main.idle()
        // single() also checks that the app opened exactly one connection to this device.
        val gatt = shadowOf(device(mac)).bluetoothGatts.single()
        val service = sockService()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(NOTIFY))
        shadowOf(gatt).notifyConnection(mac)
        main.idle()
        return gatt
    }

    /**
     * Each packet goes straight to the app's callback, and the looper is idled after every one, so
     * packets are handled in order.
     */
    private fun notify(gatt: BluetoothGatt, vararg packets: String) = packets.forEach {
        val characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, it.toByteArray())
        main.idle()
    }

    /** The sock service; its write characteristic has the property flags [write]. */
    private fun sockService(write: Int = PROPERTY_WRITE) = BluetoothGattService(SERVICE, SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(WRITE, write,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }

    private fun device(mac: String) = StandInSocks.adapter(app).getRemoteDevice(mac)

    private fun degree() = controller!!.get().findViewById<TextView>(R.id.degreeNum).text.toString()

    /**
     * The drawable's source resource id, compared with YELLOW and GREY.
     */
    private fun icon(id: Int) = shadowOf(controller!!.get().findViewById<ImageView>(id).drawable).createdFromResId

    /** Idles the main looper in real time until [done], for 10 s at most. */
    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            main.idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Waits until no live thread (of those that have begun to run) runs code whose class starts with [prefix]. */
    private fun waitUntilNoThread(prefix: String) = assertTrue("a thread of $prefix still runs", waitFor {
        // A thread counts while any frame of its stack belongs to a class under the prefix,
        // lambdas and inner classes included.
        Thread.getAllStackTraces().none { (t, s) -> t.isAlive && s.any { it.className.startsWith(prefix) } }
    })

    companion object {
        private val SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        // Settings query, ending in CR LF, that the app writes to each sock once it is set up.
        private val AT = "AT+SETTING?\r\n".toByteArray()
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val YELLOW = R.drawable.ic_socks_yellow
        private val GREY = R.drawable.ic_socks_grey
    }
}
