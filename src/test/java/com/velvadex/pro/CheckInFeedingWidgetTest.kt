/*
 * Robolectric tests that drive the check-in and feeding home-screen widgets against a local
 * WidgetServer stub holding one email account. Before each test, logIn signs in through WidgetApi
 * and saves the token with WidgetPreferencesUtil. It then clears the client's in-memory token and
 * records every WidgetTracker event that arrives over LocalBroadcastManager into events. Tests
 * place widgets, wait for their text views to reach expected strings, click buttons through
 * clickAndWait, and check toasts, tracked events and refresh alarms. After each test the server
 * stops, and the base-URL property and the stored login are cleared.
 */
package com.velvadex.pro

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velvadex.pro.TestSupport.context
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.TestSupport.placeWidget
import com.velvadex.pro.TestSupport.widgetText
import com.velvadex.pro.TestSupport.widgetView
import com.velvadex.pro.widget.WidgetApi
import com.velvadex.pro.widget.WidgetHttpClient
import com.velvadex.pro.widget.WidgetPreferencesUtil
import com.velvadex.pro.widget.WidgetTracker
import com.velvadex.pro.widget.checkin.CheckInWidgetProvider
import com.velvadex.pro.widget.feeding.FeedingWidgetProvider
import com.velvadex.stub.WidgetServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckInFeedingWidgetTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server;
     * TestSupport.newProcess runs right after the start and before logIn.
     */
    private val server = WidgetServer(mapOf("lele@pets.example" to "246810")).start().also { TestSupport.newProcess() }
    /**
     * Each tracked event is kept as its name and its parameter map, in arrival order; the feeding
     * test reads the last widget_feed_fail entry.
     */
    private val events = mutableListOf<Pair<String?, Map<*, *>?>>()

    @Before
    fun logIn() {
        // Points widget networking at the stub's address; the offline test overrides this with a
        // port where nothing listens, and stop clears it.
        System.setProperty("velvadex.widget.baseUrl", server.baseUrl)
        var token: String? = null
        // The login reply arrives through a callback, so token stays null until idleUntil sees it
        // set; the credentials match the account the server was built with.
        WidgetApi.loginWithEmail("lele@pets.example", "246810") { token = it.data?.token }
        idleUntil { token != null }
        // Only the stored login counts, as when the app saved it and the widget process started.
        WidgetPreferencesUtil.saveLoginState(context, token!!, "email")
        WidgetHttpClient.clearToken()
        // The receiver keeps only broadcasts with ACTION_TRACK_EVENT and casts the params extra to
        // a nullable map, so an event without params is stored with null.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                events += intent.getStringExtra(WidgetTracker.EXTRA_EVENT_NAME) to intent.getSerializableExtra(WidgetTracker.EXTRA_EVENT_PARAMS) as Map<*, *>?
            }
        }, IntentFilter(WidgetTracker.ACTION_TRACK_EVENT))
    }

    @After
    fun stop() {
        // Stopping the server and clearing the property and the stored login keeps one test's
        // account state from reaching the next.
        server.stop()
        System.clearProperty("velvadex.widget.baseUrl")
        WidgetPreferencesUtil.clearLoginState(context)
    }

    /**
     * Clicks a button inside the placed widget's view, then waits until the text of viewId
     * satisfies until; viewId may be the clicked button itself, as in the check-in test.
     */
    private fun clickAndWait(id: Int, button: Int, viewId: Int, until: (String?) -> Boolean) {
        widgetView(id)!!.findViewById<android.view.View>(button).performClick()
        idleUntil { until(widgetText(id, viewId)) }
    }

    @Test
    fun `the check-in widget shows the days, checks in and redraws`() {
        val id = placeWidget(CheckInWidgetProvider::class.java)
        // A fresh account starts with a streak of 0 days, and the button shows its
        // not-yet-checked-in label.
        idleUntil { widgetText(id, R.id.checkin_days) == "已连续签到 0 天" }
        assertEquals("签到", widgetText(id, R.id.checkin_button))

        // Waits on the button's own text; after that the streak must read 1, and exactly one
        // toast, the success toast, must have been shown.
        clickAndWait(id, R.id.checkin_button, R.id.checkin_button) { it == "今日已签到" }
        assertEquals("已连续签到 1 天", widgetText(id, R.id.checkin_days))
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun `the feeding widget feeds, shows the cooldown and reports a refused feed`() {
        val id = placeWidget(FeedingWidgetProvider::class.java)
        // Satiety starts at 30 with the hungry status; one feed raises it to 55, a gain of 25, and
        // turns the button into a 30-minute cooldown label.
        idleUntil { widgetText(id, R.id.feeding_satiety) == "饱食度 30" }
        assertEquals("饿了" to "喂食", widgetText(id, R.id.feeding_status) to widgetText(id, R.id.feeding_button))

        clickAndWait(id, R.id.feeding_button, R.id.feeding_satiety) { it == "饱食度 55" }
        assertEquals("正常" to "冷却中 30 分钟", widgetText(id, R.id.feeding_status) to widgetText(id, R.id.feeding_button))
        assertEquals("喂食成功", ShadowToast.getTextOfLatestToast())

        // A second click during the cooldown is refused: the toast count stays at 1, and instead
        // widget_feed_fail is tracked with the widget type and the cooldown reason.
        widgetView(id)!!.findViewById<android.view.View>(R.id.feeding_button).performClick()
        idleUntil { events.any { it.first == "widget_feed_fail" } }
        assertEquals(mapOf("widget_type" to "feeding", "fail_reason" to "冷却中"), events.last { it.first == "widget_feed_fail" }.second)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun `the refresh alarms redraw the placed check-in and feeding widgets`() {
        val checkIn = placeWidget(CheckInWidgetProvider::class.java)
        val feeding = placeWidget(FeedingWidgetProvider::class.java)
        idleUntil { widgetText(checkIn, R.id.checkin_days) == "已连续签到 0 天" && widgetText(feeding, R.id.feeding_satiety) == "饱食度 30" }
        var done = 0
        // doCheckIn and feedPet run here outside the widgets, so the client token is restored from
        // the saved login first, because logIn cleared it.
        WidgetHttpClient.saveToken(WidgetPreferencesUtil.getToken(context)!!)
        WidgetApi.doCheckIn { done++ }
        WidgetApi.feedPet { done++ }
        // Both callbacks count into done, so reaching 2 means both requests have answered; the
        // widgets still show 0 days and satiety 30 until they are redrawn.
        idleUntil { done == 2 }

        // Each placed provider is expected to have scheduled one refresh alarm, two in all;
        // sending their PendingIntents directly triggers the refresh without moving the clock.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(2, alarms.size)
        alarms.forEach { it.operation!!.send() }
        idleUntil { widgetText(checkIn, R.id.checkin_days) == "已连续签到 1 天" && widgetText(feeding, R.id.feeding_satiety) == "饱食度 55" }
    }

    @Test
    fun `with no server listening the widgets show widget_error`() {
        // Port 1 on the loopback address has no listener, so requests fail to connect; the larger
        // 30_000 limit gives both widgets time to reach the load-failed text.
        System.setProperty("velvadex.widget.baseUrl", "http://127.0.0.1:1")
        val checkIn = placeWidget(CheckInWidgetProvider::class.java)
        val feeding = placeWidget(FeedingWidgetProvider::class.java)
        idleUntil(30_000) { widgetText(checkIn, R.id.checkin_days) == "加载失败" && widgetText(feeding, R.id.feeding_satiety) == "加载失败" }
    }
}
