/*
 * Drives the register, feedback and device-select dialogs and checks what lands on the screen, in
 * the server stub, in the shared preferences and on the Bluetooth scanner. Each test starts its
 * own stub and points the process-wide HotServer.baseUrl at it, restoring the old value
 * afterwards. OkHttp answers on its own threads, so awaitShown pumps the main looper in real time
 * until the outcome text appears. The device-select test uses StandInSocks to switch Bluetooth on
 * and to advertise.
 */
package com.galvabex.hotsocks

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.galvabex.hotsocks.api.HotServer
import com.galvabex.hotsocks.storage.AppSharedPreferences
import com.galvabex.hotsocks.widget.DevicesSelectDialog
import com.galvabex.hotsocks.widget.FeedbackDialog
import com.galvabex.hotsocks.widget.RegisterDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.HotServerStub

/** The register, feedback and device-select dialogs, with the server stub listening. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * JUnit builds a new instance per test, so this is the value from before any test's change.
     */
    private val defaultUrl = HotServer.baseUrl
    private lateinit var server: HotServerStub

    @Before
    fun startServer() {
        // Built with port 0 and asked for its port afterwards, so the URL uses whatever port the
        // stub got.
        server = HotServerStub(0)
        HotServer.baseUrl = "http://localhost:${server.port()}/"
    }

    @After
    fun stopServer() {
        server.stop()
        // Restored because HotServer is a process-wide object that later tests also read.
        HotServer.baseUrl = defaultUrl
    }

    /**
     * setup() takes the activity through create, start and resume, so the first-launch dialog is
     * already showing.
     */
    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * EditText is a TextView too, so typed text also counts as shown.
     */
    private fun View.shows(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).shows(text) }
        else -> false
    }

    /** Waits (real time, bounded) for OkHttp's answer to reach the screen as the WaitDialog's text. */
    private fun awaitShown(activity: Activity, res: Int) {
        val text = activity.getString(res)
        val end = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!activity.window.decorView.shows(text)) {
            // Fails the test once 10 s of real time have passed without the text.
            assertTrue("\"$text\" not shown", System.currentTimeMillis() < end)
            // Runs one pending main-thread task if there is one; otherwise sleeps briefly so
            // OkHttp's thread can post its answer.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    private fun type(dialog: Dialog, id: Int, text: String) =
        dialog.findViewById<EditText>(id).setText(text)

    @Test
    fun firstLaunchRegistersOnce() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as RegisterDialog
        assertTrue(dialog.isShowing)
        type(dialog, R.id.register_user_name, "Ann")
        type(dialog, R.id.register_sex, "f")
        type(dialog, R.id.register_phone_num, "0123")
        type(dialog, R.id.register_email_address, "ann@example.org")
        dialog.findViewById<View>(R.id.register_post).performClick()
        // The dialog closes on the click, before the server has answered.
        assertFalse(dialog.isShowing)
        awaitShown(activity, R.string.commit_success)

        // single() fails unless exactly one User record arrived, so a repeated post fails the test
        // too.
        val kept = server.records("User").single()
        assertEquals(listOf("Ann", "f", "0123", "ann@example.org"),
            listOf("UserName", "Sex", "PhoneNum", "EmailAddress").map(kept::getString))
        val saved = AppSharedPreferences.getSharedPreferences(activity).getString("registerInfo", null)
        // Compared as parsed JSON objects, so the order of keys does not matter.
        assertEquals(kept, JSON.parseObject(saved))

        launch()
        // Shown dialogs are counted across the whole test, so a total of one means the second
        // launch, with registerInfo saved, shows no RegisterDialog.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is RegisterDialog })
    }

    @Test
    fun feedbackNeedsEmailAndReportsOutcome() {
        val activity = launch()
        // Closes the register dialog that a first launch shows, so the feedback icon can be
        // clicked.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.register_continue).performClick()
        fun post(email: String): FeedbackDialog {
            activity.findViewById<View>(R.id.feedback_ic).performClick()
            val dialog = ShadowDialog.getLatestDialog() as FeedbackDialog
            type(dialog, R.id.feedback_content, "too cold")
            type(dialog, R.id.feedback_email_address, email)
            dialog.findViewById<View>(R.id.feedback_post).performClick()
            return dialog
        }

        // With an empty email the dialog stays open and only a toast appears.
        assertTrue(post("").isShowing)
        assertEquals(activity.getString(R.string.email_empty_tost), ShadowToast.getTextOfLatestToast())

        assertFalse(post("ann@example.org").isShowing)
        awaitShown(activity, R.string.commit_success)
        val kept = server.records("FeedBack").single()
        assertEquals(listOf("ann@example.org", "too cold"), listOf("EmailAddress", "FeedBackContent").map(kept::getString))

        // With the stub stopped the next post cannot connect, which must show commit_failed.
        server.stop()
        post("ann@example.org")
        awaitShown(activity, R.string.commit_failed)
    }

    @Test
    fun deviceSelectListsEachOnceAndStoresPick() {
        val app = RuntimeEnvironment.getApplication()
        StandInSocks.switchOn(app)
        // A plain Activity, so only the dialog's own scan runs.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = DevicesSelectDialog(activity, "leftSock")
        dialog.show()
        val macs = listOf("A4:C1:38:00:00:01", "A4:C1:38:00:00:02")
        // Each address is advertised twice; the list must still hold each one once.
        repeat(2) { macs.forEach { StandInSocks.advertise(app, it, "0000ACEE-0000-1000-8000-00805F9B34FB") } }
        idle()

        val list = dialog.findViewById<ListView>(R.id.devices_list)
        // Rows read "iwy ", the address and a trailing space, in the order the devices were first
        // seen.
        assertEquals(macs.map { "iwy $it " }, (0 until list.count).map { list.getItemAtPosition(it) })
        shadowOf(list).performItemClick(1)
        idle()
        // The pick is stored under the key handed to the dialog's constructor.
        assertEquals(macs[1], AppSharedPreferences.getSharedPreferences(app).getString("leftSock", null))
        assertFalse(dialog.isShowing)
        // No scan callback is left registered, so picking a device also stops the scan.
        assertTrue(shadowOf(StandInSocks.adapter(app).bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
