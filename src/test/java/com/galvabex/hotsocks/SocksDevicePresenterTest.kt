/*
 * Drives SocksDevicePresenter through MainActivity with socks that StandInSocks advertises on
 * Robolectric's Bluetooth shadows. feed() advertises a sock's status; assertAdvertised reads back
 * the service UUIDs the app advertises as commands. The presenter keeps process-wide state, so
 * @Before resets its private fields by reflection and @After closes every activity and joins the
 * presenter's threads. Timed rules, the hold after power-off and the dropping of a silent sock,
 * run in real time, so those tests poll with waitUntil and idle the main looper on each round.
 */
package com.galvabex.hotsocks

import android.app.Application
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvabex.hotsocks.bluetooth.SocksDevicePresenter
import com.galvabex.hotsocks.model.BleDataModel
import com.galvabex.hotsocks.widget.CustomDegreeRing
import com.galvabex.hotsocks.widget.MyBatteryView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.math.cos
import kotlin.math.sin

/** The advertised socks driven from MainActivity, and the presenter's rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SocksDevicePresenterTest {
    private val a = "A4:C1:38:00:00:01"
    private val b = "A4:C1:38:00:00:02"
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every launched activity, so end() can close each one, including several from one test.
     */
    private val controllers = ArrayList<ActivityController<MainActivity>>()
    private lateinit var activity: MainActivity

    /** The presenter is a process-wide object: start each test from its state in a fresh process. */
    @Before
    fun freshPresenter() {
        // Runs first, as leftover threads could write to the fields reset below.
        endPresenterThreads() // left by an earlier test class, if any
        models().clear()
        // A static field, so the receiver passed is null.
        field("advManager").set(null, null)
        // After this reset the first command carries id 0002 and each later one the next number.
        field("msgId").setInt(null, 1)
        StandInSocks.switchOn(app)
    }

    /** Every test ends with the activity stopped and the presenter's threads ended. */
    @After
    fun end() {
        // close() destroys each activity, which should stop the presenter's scan and threads.
        controllers.forEach { it.close() }
        assertTrue(endPresenterThreads())
    }

    @Test
    fun ringQuickItemAndQuickHeatSetTheTemperatureOfEverySock() {
        launch()
        feed(a, 52, 80)
        feed(b, 45, 35)
        val ring = view<CustomDegreeRing>(R.id.degree_selector)
        assertTrue(ring.width > 0 && ring.height > 0)
        // 12.5 × 230 / 22 ≈ 130.7, so the touch is at about 290.7°, 60 px inside the ring's edge.
        val angle = Math.toRadians(160 + 12.5 * 230 / 22) // middle of ring slot 12, 30 + 2 × 12 = 54 °C
        val r = ring.width / 2 - 60.0
        val x = (ring.width / 2 + r * cos(angle)).toFloat()
        val y = (ring.height / 2 + r * sin(angle)).toFloat()
        // One command for both socks with a single id, and its value 0x0036 is 54, the temperature
        // shown.
        assertAdvertised(toBoth("0002-0001-0036")) { ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)) }
        assertEquals("54", text(R.id.degreeNum))
        // The next id, 0003; value 0x0028 is 40.
        assertAdvertised(toBoth("0003-0001-0028")) { view<View>(R.id.temp_40).performClick() }
        assertEquals("40", text(R.id.degreeNum))
        // Id 0004; value 0x0047 is 71, which quick heat shows.
        assertAdvertised(toBoth("0004-0001-0047")) { view<Switch>(R.id.quick_heat).performClick() }
        assertEquals("71", text(R.id.degreeNum))
    }

    @Test
    fun aTimeItemIsSelectedAloneAndItsSecondsAreAdvertised() {
        launch()
        feed(a, 52, 80)
        // Value 0x0e10 is 3600 s; only sock A has been seen, so only it gets the command.
        assertAdvertised(setOf(command("0002-0002-0e10", a))) { timeItem(3).performClick() } // 60 min
        idle()
        // Only item 3 shows the red dot, so selecting one item clears the others.
        assertEquals(listOf(3), (0..5).filter {
            timeItem(it).findViewById<View>(R.id.time_select_red_dot).visibility == View.VISIBLE
        })
    }

    @Test
    fun confirmedPowerOffResetsTheDisplayAndAdvertisesOffThenHoldsTheScan() {
        launch()
        feed(a, 52, 80)
        assertEquals(R.drawable.ic_socks_yellow, icon(R.id.socksLeft))
        view<View>(R.id.power_off).performClick()
        idle()
        // The confirm button is looked for in the activity's own window by its text.
        val ok = viewWithText(app.getString(R.string.ok))
        assertNotNull(ok)
        // Number of scans registered before the power-off, both presenters' included.
        val scanning = scans()
        val offAt = System.nanoTime()
        assertAdvertised(setOf(command("0002-0003-0099", a))) { ok!!.performClick() }
        assertEquals("0", text(R.id.degreeNum))
        assertEquals(-1, view<CustomDegreeRing>(R.id.degree_selector).currentIndex)
        assertEquals(listOf(R.drawable.ic_socks_grey, R.drawable.ic_socks_grey), listOf(icon(R.id.socksLeft), icon(R.id.socksRight)))
        assertEquals(listOf(0, 0), batteries())
        assertEquals(R.drawable.ic_power_gray, background(R.id.power_off))
        // The presenter's scan stops at once when off is confirmed.
        assertEquals(scanning - 1, scans())
        // It comes back by itself within 7 s, but not before 4.9 s after the click.
        assertTrue(waitUntil(7000) { scans() == scanning })
        assertTrue(System.nanoTime() - offAt >= 4_900_000_000)
    }

    @Test
    fun twoSocksShowTheHotterTemperatureBothIconsAndBothBatteries() {
        launch()
        feed(a, 52, 80)
        feed(b, 45, 35)
        assertEquals("52", text(R.id.degreeNum))
        assertEquals(listOf(R.drawable.ic_socks_yellow, R.drawable.ic_socks_yellow), listOf(icon(R.id.socksLeft), icon(R.id.socksRight)))
        assertEquals(setOf(80, 35), batteries().toSet())
        assertEquals(R.drawable.ic_power_light, background(R.id.power_off))
    }

    @Test
    fun startUpAsksForLocationThenBluetoothThenScansUntilStopped() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(false)
        launch()
        assertNotNull(viewWithText(app.getString(R.string.open_location_title)))
        location.setLocationEnabled(true)
        shadowOf(StandInSocks.adapter(app)).setEnabled(false)
        launch()
        assertNotNull(viewWithText(app.getString(R.string.open_bluetooth)))
        assertTrue(presenterThreads().isEmpty())

        shadowOf(StandInSocks.adapter(app)).setEnabled(true)
        val started = launch()
        // Two scans at once: this presenter's and the GATT presenter's.
        assertEquals(2, scans()) // this presenter's scan and the GATT presenter's
        assertTrue(waitUntil(1000) { presenterThreads().size == 2 }) // sender and checker
        started.pause().stop()
        // Stopping the activity unregisters both scans.
        assertEquals(0, scans())
        assertTrue(endPresenterThreads())
    }

    @Test
    fun statusUuidFieldsOffFlagAndOtherAdvertsAreParsedByTheirRules() {
        launch()
        feed(a, 52, 80)
        StandInSocks.advertise(app, b, StandInSocks.status(45, 35, on = false))
        val other = "A4:C1:38:00:00:03"
        StandInSocks.advertise(app, other, "0000180F-0000-1000-8000-00805F9B34FB") // no ACEE ending
        // A status advert that also carries the name iwy-socks gets no model here.
        StandInSocks.advertise(app, "A4:C1:38:00:00:04", StandInSocks.status(60, 50), name = "iwy-socks")
        val models = models()
        assertEquals(setOf(a, b, other), models.keys)
        // The cut before receiveTime leaves out the field that changes from run to run.
        assertEquals("BleDataModel(temp=52, level=1, charge=2, heat=3, timer=4, time=3600, vBat=12, qBat=80, ",
            models[a].toString().substringBefore("receiveTime"))
        assertEquals(listOf(true, false), listOf(models[a]!!.deviceOn, models[b]!!.deviceOn))
        // An advert whose UUID lacks the ACEE ending still gets a model, with every field 0.
        assertEquals("BleDataModel(temp=0, level=0, charge=0, heat=0, timer=0, time=0, vBat=0, qBat=0, ",
            models[other].toString().substringBefore("receiveTime"))
        idle()
        assertEquals("52", text(R.id.degreeNum))
    }

    @Test
    fun commandsCarryTheNextMessageIdAndTheirValueInHex() {
        launch()
        feed(a, 52, 80)
        // The id counts up from 0002; short hex would not show, as the UUID parse pads every group.
        assertAdvertised(setOf(command("0002-0002-0000", a))) { timeItem(0).performClick() } // off
        // 0x0708 is 1800 s; the id has moved on to 0003.
        assertAdvertised(setOf(command("0003-0002-0708", a))) { timeItem(1).performClick() } // 30 min
    }

    @Test
    fun aSockSilentWhileScanningIsDropped() {
        launch()
        feed(a, 45, 80)
        feed(b, 60, 35)
        assertEquals("60", text(R.id.degreeNum))
        var fed = 0L
        // Sock A is advertised again every 500 ms so that only sock B goes silent; within 12 s B
        // must be greyed out.
        assertTrue(waitUntil(12_000) {
            if (System.currentTimeMillis() - fed > 500) {
                fed = System.currentTimeMillis()
                StandInSocks.advertise(app, a, StandInSocks.status(45, 80))
            }
            icon(R.id.socksRight) == R.drawable.ic_socks_grey
        })
        // The silent sock is also dropped from the model map.
        assertEquals(setOf(a), models().keys)
        assertEquals("45", text(R.id.degreeNum))
        assertEquals(R.drawable.ic_socks_yellow, icon(R.id.socksLeft))
        // The right battery reads 0 once B is gone.
        assertEquals(listOf(80, 0), batteries())
    }

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += controller
        activity = controller.get()
        idle()
        return controller
    }

    private fun feed(mac: String, temp: Int, battery: Int) {
        StandInSocks.advertise(app, mac, StandInSocks.status(temp, battery))
        idle()
    }

    /**
     * One scan callback per scan that is running.
     */
    private fun scans() = shadowOf(StandInSocks.adapter(app).bluetoothLeScanner).scanCallbacks.size

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    private fun background(id: Int) = shadowOf(view<View>(id).background).createdFromResId

    /**
     * Left battery first, then right.
     */
    private fun batteries() =
        listOf(view<MyBatteryView>(R.id.socks_left_battery).power, view<MyBatteryView>(R.id.socks_right_battery).power)

    /**
     * The item must be laid out already; !! fails otherwise.
     */
    private fun timeItem(position: Int) =
        view<RecyclerView>(R.id.heating_time_view).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * command("0002-0002-0e10", a) gives "acef0001-0002-0002-0e10-a4c138000001": the message id,
     * type and value, then the address without colons, in lower case.
     */
    private fun command(idTypeValue: String, mac: String) =
        "acef0001-$idTypeValue-" + mac.replace(":", "").lowercase()

    private fun toBoth(idTypeValue: String) = setOf(command(idTypeValue, a), command(idTypeValue, b))

    private fun viewWithText(text: String): TextView? {
        fun find(v: View): TextView? = when (v) {
            is TextView -> v.takeIf { it.text.toString() == text }
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }

    /** Runs [action], then asserts that the app advertises exactly [expected] (each once, within 5 s). */
    private fun assertAdvertised(expected: Set<String>, action: () -> Unit) {
        val advertiser = shadowOf(StandInSocks.adapter(app).bluetoothLeAdvertiser)
        // Advert data from before the action, so only newer adverts are counted.
        var last = advertiser.lastAdvertisingData
        action()
        val seen = ArrayList<String>()
        waitUntil(5000) {
            val data = advertiser.lastAdvertisingData
            // Compared by identity, so an advert equal to the last one but newly sent still
            // counts.
            if (data !== last) {
                last = data
                data.serviceUuids.forEach { seen += it.toString() }
            }
            seen.toSet() == expected
        }
        // Sorted lists rather than sets, so a command advertised twice fails.
        assertEquals(expected.sorted(), seen.sorted())
    }

    /** Polls [done] with the main looper idled until it holds or [millis] of real time pass. */
    private fun waitUntil(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun field(name: String) =
        SocksDevicePresenter::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    private fun models() = field("mBleDataMap").get(null) as MutableMap<String, BleDataModel>

    /**
     * Threads, other than this one, with a presenter frame on their stack; lambdas and inner
     * classes match too, as their names begin with the class name.
     */
    private fun presenterThreads() = Thread.getAllStackTraces().filter { (thread, stack) ->
        thread !== Thread.currentThread() && stack.any { it.className.startsWith(SocksDevicePresenter::class.java.name) }
    }.keys

    /** Joins the presenter's threads (sender, checker, power-off hold); true when all have ended. */
    private fun endPresenterThreads(): Boolean {
        // Up to 7 s per thread, longer than the hold after power-off.
        presenterThreads().forEach { it.join(7000) }
        return presenterThreads().isEmpty()
    }
}
