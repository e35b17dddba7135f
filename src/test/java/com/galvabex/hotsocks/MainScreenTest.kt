/*
 * Checks start-up wiring, the °C / °F switch and the generated view bindings on a Robolectric
 * MainActivity. The first test relies on Robolectric creating the Application named in the
 * manifest, which has installed AppCrashHandler and the DialogX style before any activity runs.
 * The unit choice survives the activity: one test destroys its activity, launches another and
 * still finds °F, then switches back to °C. The last test inflates every binding's layout on its
 * own, outside any activity.
 */
package com.galvabex.hotsocks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.galvabex.hotsocks.databinding.ActivityMainBinding
import com.galvabex.hotsocks.databinding.DialogDeviceSelectBinding
import com.galvabex.hotsocks.databinding.DialogFeedbackBinding
import com.galvabex.hotsocks.databinding.DialogRegisterBinding
import com.galvabex.hotsocks.databinding.ItemTimeSelectorBinding
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.style.IOSStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Launch, °C / °F and the view bindings. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Returns the controller so a test can pause, stop and destroy the activity itself.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Text of each view, in the order the ids are given.
     */
    private fun MainActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    @Test
    fun appStartsFromItsManifestWithCrashHandlerDialogXStyleAndMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is HotDeviceApp)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is AppCrashHandler)
        assertTrue(DialogX.globalStyle is IOSStyle)
        val activity = launch().get()
        // bind finds every view of activity_main with the type the binding casts it to, or throws.
        val binding = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // The very same view instance, not just one with the same id.
        assertSame(activity.findViewById(R.id.degree_selector), binding.degreeSelector)
        assertEquals(listOf("40℃", "50℃", "60℃", "0", "℃"),
            activity.texts(R.id.temp_40, R.id.temp_50, R.id.temp_60, R.id.degreeNum, R.id.temp_unit))
        // The heating-time list holds six items.
        assertEquals(6, binding.heatingTimeView.adapter!!.itemCount)
    }

    @Test
    fun crashHandlerHandsACrashOnToTheHandlerBeforeIt() {
        // The default handler is process-wide, so it is restored in finally.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val seen = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
        try {
            val crash = IllegalStateException("crash")
            // AppCrashHandler takes the default handler present when it is constructed, so the
            // recording handler is set first.
            AppCrashHandler().uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf<Throwable>(crash), seen)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun fahrenheitConvertsTheLabelsIsKeptAcrossARestartAndCelsiusConvertsBack() {
        val first = launch()
        first.get().findViewById<View>(R.id.temperature_F).performClick()
        // Each label is converted as C × 9 / 5 + 32: 40 becomes 104, 30 becomes 86, 70 becomes
        // 158, and the displayed 0 becomes 32.
        val fahrenheit = listOf("104℉", "122℉", "140℉", "86℉", "104℉", "122℉", "140℉", "158℉", "32", "℉")
        val ids = intArrayOf(R.id.temp_40, R.id.temp_50, R.id.temp_60, R.id.scale_30, R.id.scale_40, R.id.scale_50,
            R.id.scale_60, R.id.scale_70, R.id.degreeNum, R.id.temp_unit)
        assertEquals(fahrenheit, first.get().texts(*ids))
        // The first activity is fully destroyed, so the second can only find °F where it was
        // stored.
        first.pause().stop().destroy()

        val second = launch().get()
        assertEquals(fahrenheit, second.texts(*ids))
        second.findViewById<View>(R.id.temperature_C).performClick()
        assertEquals(listOf("40℃", "50℃", "60℃", "30℃", "40℃", "50℃", "60℃", "70℃", "0", "℃"), second.texts(*ids))
    }

    @Test
    fun eachBindingBindsItsShippedLayout() {
        // Themed with AppTheme so theme attributes used by the layouts resolve when inflated.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        // Each inflate throws if a view is missing or of another type than the binding casts it to.
        assertEquals(R.id.degreeNum, ActivityMainBinding.inflate(inflater).degreeNum.id)
        assertEquals(R.id.time_show_name, ItemTimeSelectorBinding.inflate(inflater).timeShowName.id)
        assertEquals(R.id.register_post, DialogRegisterBinding.inflate(inflater).registerPost.id)
        assertEquals(R.id.feedback_post, DialogFeedbackBinding.inflate(inflater).feedbackPost.id)
        assertEquals(R.id.devices_list, DialogDeviceSelectBinding.inflate(inflater).devicesList.id)
    }
}
