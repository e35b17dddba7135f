package com.galvabex.hotsocks

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Switch
import android.widget.TextView
import com.galvabex.hotsocks.widget.MyBatteryView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.HotServerStub
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (see README), not a test: Robolectric starts the app from its manifest, with the server stub
 * and two stand-in socks, prints what the main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = HotServerStub(HotServerStub.DEFAULT_PORT)
        val app = RuntimeEnvironment.getApplication()
        StandInSocks.switchOn(app)
        // The activity class is taken from the manifest's launch intent and loaded by reflection,
        // so the launch goes through whichever activity the manifest marks; the !! throw at once
        // if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        // advertise reaches only scan callbacks registered when it is called, which is why the
        // adverts come after setup(); these carry temperature 52 with battery 80 and 50 with 45.
        StandInSocks.advertise(app, "A4:C1:38:00:00:01", StandInSocks.status(52, 80))
        StandInSocks.advertise(app, "A4:C1:38:00:00:02", StandInSocks.status(50, 45))
        // Advances the paused main looper's clock by one second, so work posted from the scan
        // results, delayed posts included, runs before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

        val activity = controller.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("Main screen of ${activity.javaClass.simpleName}:")
        println("  degree: ${text(R.id.degreeNum)} ${text(R.id.temp_unit)}")
        println("  quick: ${text(R.id.temp_40)} ${text(R.id.temp_50)} ${text(R.id.temp_60)}")
        println("  scale: ${listOf(R.id.scale_30, R.id.scale_40, R.id.scale_50, R.id.scale_60, R.id.scale_70).map(::text)}")
        println("  quick heat switch: ${if (activity.findViewById<Switch>(R.id.quick_heat).isChecked) "on" else "off"}")
        println("  batteries: left ${activity.findViewById<MyBatteryView>(R.id.socks_left_battery).power}%," +
                " right ${activity.findViewById<MyBatteryView>(R.id.socks_right_battery).power}%")

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")

        controller.pause().stop().destroy()
        server.stop()
    }
}
