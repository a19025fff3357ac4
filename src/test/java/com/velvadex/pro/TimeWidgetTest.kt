/*
 * Drives TestWidgetProvider and TestWidgetConfigureActivity as a home screen and the system would,
 * through TestSupport. Each test places a widget, sets the login state and the local hour, and
 * reads back the text and the image resource the provider drew. Each test instance starts as a new
 * process, with the cached preference singletons dropped. The @After method puts the time zone
 * back and clears the saved login.
 */
package com.velvadex.pro

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.Spinner
import com.velvadex.pro.TestSupport.atLocalHour
import com.velvadex.pro.TestSupport.context
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.TestSupport.placeWidget
import com.velvadex.pro.TestSupport.systemBroadcast
import com.velvadex.pro.TestSupport.widgetImage
import com.velvadex.pro.TestSupport.widgetText
import com.velvadex.pro.TestSupport.widgetView
import com.velvadex.pro.widget.WidgetPreferencesUtil
import com.velvadex.pro.widget.test.TestWidgetConfigureActivity
import com.velvadex.pro.widget.test.TestWidgetPreferences
import com.velvadex.pro.widget.test.TestWidgetProvider
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeWidgetTest {
    /**
     * JUnit makes a new instance for every test. This initializer therefore records the zone
     * before atLocalHour moves it, and it drops the singletons that still hold the previous test's
     * preferences.
     */
    private val zone = TimeZone.getDefault().also { TestSupport.newProcess() }

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        // Without this, a token saved here would survive into the next test, and the first test
        // expects to start logged out.
        WidgetPreferencesUtil.clearLoginState(context)
    }

    /**
     * Looks up a drawable id by name at run time, for images that are given by name, such as
     * ic_not_login and mood7.
     */
    private fun drawable(name: String) = context.resources.getIdentifier(name, "drawable", context.packageName)

    /**
     * Passing null leaves the widget-id extra out entirely, which is the case the last step of the
     * configuration test checks.
     */
    private fun configure(id: Int?) = Robolectric.buildActivity(TestWidgetConfigureActivity::class.java,
        Intent().apply { id?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }).setup().get()

    @Test
    fun `the time widget shows the time, the login state and the period's image, opens the app, and forgets its settings when removed`() {
        atLocalHour(19)
        val id = placeWidget(TestWidgetProvider::class.java)
        // atLocalHour sets the clock to 19:00:01, so the minutes read 00. While logged out, the
        // widget shows ic_not_login instead of the image for the period.
        assertEquals("未登录 19:00" to drawable("ic_not_login"), widgetText(id, R.id.widget_text) to widgetImage(id))

        WidgetPreferencesUtil.saveLoginState(context, "token-1", "email")
        // The refresh broadcast is limited to the app's package. Running the main looper once
        // (idleUntil { true }) lets the provider redraw, and the evening image is mood3.
        context.sendBroadcast(Intent(MainActivity.ACTION_REFRESH_WIDGET).setPackage(context.packageName))
        idleUntil { true }
        assertEquals("已登录 19:00" to R.drawable.mood3, widgetText(id, R.id.widget_text) to widgetImage(id))

        // Clicking the image fires its pending intent, which starts MainActivity with navigate_to
        // set to pet_widget.
        widgetView(id)!!.findViewById<android.view.View>(R.id.widget_image).performClick()
        idleUntil { true }
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "pet_widget", opened.component!!.className to opened.getStringExtra("navigate_to"))

        val preferences = TestWidgetPreferences.getInstance(context)
        preferences.saveCustomImages(id, "mood5", "mood6", "mood7", "mood8")
        // Deleting the widget with its id must drop the custom images that were saved just before.
        systemBroadcast(TestWidgetProvider::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertFalse(preferences.hasCustomConfig(id))
    }

    @Test
    fun `the configuration screen saves the picked images, which the widget then shows, and resets them`() {
        WidgetPreferencesUtil.saveLoginState(context, "token-1", "email")
        atLocalHour(8)
        val id = placeWidget(TestWidgetProvider::class.java)
        assertEquals(R.drawable.mood1, widgetImage(id))

        val screen = configure(id)
        screen.findViewById<Spinner>(R.id.spinner_morning).setSelection(6)
        screen.findViewById<Spinner>(R.id.spinner_night).setSelection(1)
        // Runs the main looper so that work queued by the two selections is handled before Save is
        // pressed.
        idleUntil { true }
        screen.findViewById<Button>(R.id.btn_save).performClick()
        // As the configuration screen of a widget, it finishes with RESULT_OK and the widget's id,
        // so the host keeps the widget.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val preferences = TestWidgetPreferences.getInstance(context)
        // Position 6 of the morning spinner gives mood7 and position 1 of the night spinner gives
        // mood2. Periods 1 and 2 keep their defaults, mood2 and mood3. At 8:00 the widget shows
        // period 0's image.
        assertEquals(listOf("mood7", "mood2", "mood3", "mood2"), (0..3).map { preferences.getImageForPeriod(id, it) })
        assertEquals(drawable("mood7"), widgetImage(id))

        val again = configure(id)
        again.findViewById<Button>(R.id.btn_reset).performClick()
        // Reset brings the morning image back to mood1 and clears the custom flag. The screen
        // stays open.
        assertEquals("mood1" to false, preferences.getMorningImage(id) to preferences.hasCustomConfig(id))
        assertEquals(R.drawable.mood1, widgetImage(id))
        assertFalse(again.isFinishing)

        val noWidget = configure(null)
        assertTrue(noWidget.isFinishing)
        // With no widget id, the screen finishes at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).resultCode)
    }

    @Test
    fun `the time widget's refresh alarm redraws the placed widget`() {
        atLocalHour(2)
        val id = placeWidget(TestWidgetProvider::class.java)
        WidgetPreferencesUtil.saveLoginState(context, "token-1", "email")
        // Placing the widget scheduled exactly one alarm; single() fails on any other count.
        // Sending the alarm's pending intent does what the firing alarm would do.
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        idleUntil { true }
        // At 02:00 and logged in, the widget shows the night image, mood4.
        assertEquals("已登录 02:00" to R.drawable.mood4, widgetText(id, R.id.widget_text) to widgetImage(id))
    }
}
