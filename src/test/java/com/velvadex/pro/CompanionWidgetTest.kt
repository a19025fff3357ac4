/*
 * Robolectric tests for the companion widget in its 2x2 and 4x2 sizes. Each test pins the local
 * hour with atLocalHour and reads back each widget's title, description, time, title colour and
 * image through shown. The logged-in state comes only from WidgetPreferencesUtil, so tests switch
 * it by saving or clearing login state. Redraws come from time broadcasts, from the app's
 * refreshWidget action or from sending the scheduled alarm. The last test calls the delegate's
 * helpers directly to check period boundaries and the fallbacks for other layouts and unknown
 * values, and after each test the default time zone is reset and login state is cleared.
 */
package com.velvadex.pro

import android.app.AlarmManager
import android.content.Intent
import android.widget.TextView
import com.velvadex.pro.TestSupport.atLocalHour
import com.velvadex.pro.TestSupport.context
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.TestSupport.placeWidget
import com.velvadex.pro.TestSupport.widgetImage
import com.velvadex.pro.TestSupport.widgetText
import com.velvadex.pro.TestSupport.widgetView
import com.velvadex.pro.widget.WidgetPreferencesUtil
import com.velvadex.pro.widget.companion.CompanionWidgetProvider2x2
import com.velvadex.pro.widget.companion.CompanionWidgetProvider4x2
import com.velvadex.pro.widget.companion.CompanionWidgetProviderDelegate
import com.velvadex.pro.widget.test.TestWidgetPreferences
import com.velvadex.pro.widget.test.TestWidgetProvider
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompanionWidgetTest {
    /**
     * The default zone is captured when the instance is built, before any test runs atLocalHour,
     * so restore can set it back afterwards.
     */
    private val zone = TimeZone.getDefault().also { TestSupport.newProcess() }

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        WidgetPreferencesUtil.clearLoginState(context)
    }

    /** Title, description, time, text colour and image that a companion widget shows. */
    private fun shown(id: Int) = listOf(
        widgetText(id, R.id.widget_title), widgetText(id, R.id.widget_desc), widgetText(id, R.id.widget_time),
        widgetView(id)!!.findViewById<TextView>(R.id.widget_title).currentTextColor, widgetImage(id)
    )

    /**
     * These getters resolve the colour ints on every read; in these tests the title is purple when
     * logged in during the day, and white at night or when logged out.
     */
    private val purple get() = context.getColor(R.color.purple)
    private val white get() = context.getColor(android.R.color.white)

    @Test
    fun `logged in, each period shows its image, texts and colour, in both sizes`() {
        // Saving any token marks the widget as logged in; no server is started in this file.
        WidgetPreferencesUtil.saveLoginState(context, "token-1", "email")
        atLocalHour(8)
        val small = placeWidget(CompanionWidgetProvider2x2::class.java)
        val large = placeWidget(CompanionWidgetProvider4x2::class.java)
        // At 08:00 both sizes share the description, time and colour, but each has its own title
        // and its own size-specific image.
        assertEquals(listOf("早上好", "吃过早饭了吗？", "08:00", purple, R.drawable.ic_companion_morning_2x2), shown(small))
        assertEquals(listOf("早上好，新的一天开始啦", "吃过早饭了吗？", "08:00", purple, R.drawable.ic_companion_morning_4x2), shown(large))

        atLocalHour(13)
        // 13:00 falls in the daytime period, and the widgets redraw in response to
        // ACTION_TIME_CHANGED.
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        idleUntil { true }
        assertEquals(listOf("一起加油", "记得休息一下", "13:00", purple, R.drawable.ic_companion_daytime_2x2), shown(small))
        assertEquals(listOf("白天也要一起加油哦", "记得休息一下", "13:00", purple, R.drawable.ic_companion_daytime_4x2), shown(large))

        atLocalHour(23)
        // ACTION_TIMEZONE_CHANGED triggers the redraw as well; 23:00 is night, which turns the
        // title colour white.
        context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        idleUntil { true }
        assertEquals(listOf("晚安", "明天见", "23:00", white, R.drawable.ic_companion_night_2x2), shown(small))
        assertEquals(listOf("夜深了，早点休息吧", "明天见", "23:00", white, R.drawable.ic_companion_night_4x2), shown(large))
    }

    @Test
    fun `logged out it asks to log in, its tap opens the app, refreshWidget redraws it logged in`() {
        atLocalHour(8)
        val small = placeWidget(CompanionWidgetProvider2x2::class.java)
        val large = placeWidget(CompanionWidgetProvider4x2::class.java)
        // Without a saved login, both sizes show the login prompt in white with a not-logged-in
        // image, while the time is still shown.
        assertEquals(listOf("去登录", "点击打开应用登录", "08:00", white, R.drawable.ic_not_login_2x2), shown(small))
        assertEquals(listOf("登录后，宠物陪你度过每一天", "点击打开应用登录", "08:00", white, R.drawable.ic_not_login_4x2), shown(large))

        // Tapping the image starts MainActivity with navigate_to set to pet_widget and
        // widget_action set to login.
        widgetView(small)!!.findViewById<android.view.View>(R.id.widget_image).performClick()
        idleUntil { true }
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("pet_widget" to "login", opened.getStringExtra("navigate_to") to opened.getStringExtra("widget_action"))

        // The activity is built only after the first tap; saving the login and then calling
        // refreshWidget through the bridge redraws both widgets in the morning state.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WidgetPreferencesUtil.saveLoginState(context, "token-1", "email")
        TestSupport.callAndroid(activity, mapOf("action" to "refreshWidget"))
        idleUntil { true }
        assertEquals("早上好", widgetText(small, R.id.widget_title))
        assertEquals("早上好，新的一天开始啦", widgetText(large, R.id.widget_title))

        // Once logged in, the same tap carries widget_action logout instead of login.
        widgetView(large)!!.findViewById<android.view.View>(R.id.widget_image).performClick()
        idleUntil { true }
        assertEquals("logout", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("widget_action"))
    }

    @Test
    fun `the companion refresh alarm redraws the placed widget`() {
        atLocalHour(13)
        val small = placeWidget(CompanionWidgetProvider2x2::class.java)
        assertEquals("去登录", widgetText(small, R.id.widget_title))
        WidgetPreferencesUtil.saveLoginState(context, "token-1", "email")

        // With a single companion widget placed there is exactly one alarm; sending it redraws the
        // widget with the login saved after placement, which at 13:00 gives the daytime title.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        alarm.operation!!.send()
        idleUntil { true }
        assertEquals("一起加油", widgetText(small, R.id.widget_title))
    }

    @Test
    fun `periods change at their boundary hours and unknown values fall back`() {
        val delegate = CompanionWidgetProviderDelegate(CompanionWidgetProvider2x2(), R.layout.widget_companion_2x2)
        // The delegate maps hours 6 to 9 to period 0, hours 10 to 21 to 1, and 22 and 5 to 2.
        // TestWidgetProvider uses 6 to 11, 12 to 17 and 18 to 23, and returns 3 for hour 5.
        assertEquals(listOf(2, 0, 0, 1, 1, 2), listOf(5, 6, 9, 10, 21, 22).map(delegate::getTimePeriod))
        assertEquals(listOf(3, 0, 0, 1, 1, 2, 2), listOf(5, 6, 11, 12, 17, 18, 23).map(TestWidgetProvider::getTimePeriod))

        // Given this non-companion layout, the image name falls back to the 2x2 variant.
        val otherLayout = R.layout.widget_time_2x2
        assertEquals("ic_companion_daytime_2x2", CompanionWidgetProviderDelegate.getImageResourceName(1, otherLayout))
        // Period 7, which getTimePeriod returns for none of the hours above, falls back to the
        // morning image, and the 4x2 layout still yields a 2x2 name.
        assertEquals("ic_companion_morning_2x2", CompanionWidgetProviderDelegate.getImageResourceName(7, R.layout.widget_companion_4x2))
        assertEquals(R.string.widget_companion_not_login, CompanionWidgetProviderDelegate.getNotLoginTextResId(otherLayout))
        assertEquals(R.string.widget_companion_morning_title, CompanionWidgetProviderDelegate.getCompanionTextResId(7, otherLayout))
        // getTextColor returns a colour resource id rather than a resolved colour: white for
        // period 0 when logged out.
        assertEquals(android.R.color.white, CompanionWidgetProviderDelegate.getTextColor(0, false))
        // Logged out at period 0 gives not_logged_in, and logged in with the unknown period 9
        // gives night.
        assertEquals("not_logged_in" to "night", CompanionWidgetProviderDelegate.getCompanionStatus(false, 0) to
            CompanionWidgetProviderDelegate.getCompanionStatus(true, 9))
        // The test preferences return mood1 for period 1 with 9 as the second argument.
        assertEquals("mood1", TestWidgetPreferences.getInstance(context).getImageForPeriod(1, 9))
    }
}
