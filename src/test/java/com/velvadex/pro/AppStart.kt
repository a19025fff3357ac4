package com.velvadex.pro

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velvadex.pro.TestSupport.context
import com.velvadex.pro.widget.checkin.CheckInWidgetProvider
import com.velvadex.pro.widget.companion.CompanionWidgetProvider2x2
import com.velvadex.pro.widget.companion.CompanionWidgetProvider4x2
import com.velvadex.pro.widget.feeding.FeedingWidgetProvider
import com.velvadex.pro.widget.test.TestWidgetProvider
import com.velvadex.stub.WidgetServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The README's start, not one of the tests: Android's part under Robolectric. It launches the
 * app as the launcher does (MyApplication, then MainActivity from its launcher intent) with the
 * widget server stand-in running, adds one of each widget as a home screen would, and prints the
 * log and what each widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private fun describe(view: View?): List<String> = when (view) {
        is TextView -> listOf("\"${view.text}\"")
        is ImageView -> listOfNotNull(view.drawable?.let { shadowOf(it).createdFromResId }
            ?.takeIf { it != 0 }?.let { "[${context.resources.getResourceEntryName(it)}]" })
        is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = WidgetServer(emptyMap()).start()
        System.setProperty("velvadex.widget.baseUrl", server.baseUrl)
        try {
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            val widgets = listOf(CheckInWidgetProvider::class.java, FeedingWidgetProvider::class.java,
                CompanionWidgetProvider2x2::class.java, CompanionWidgetProvider4x2::class.java, TestWidgetProvider::class.java)
                .map { it.simpleName to TestSupport.placeWidget(it) }
            // The check-in and feeding widgets show their data once the server has answered.
            TestSupport.idleUntil { widgets.all { (_, id) -> describe(TestSupport.widgetView(id)).none { it.contains("加载中") } } }
            println("\n===== What each widget shows =====")
            widgets.forEach { (name, id) -> println("$name #$id: ${describe(TestSupport.widgetView(id)).joinToString("  ")}") }
        } finally {
            server.stop()
        }
    }
}
