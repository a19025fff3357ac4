/*
 * Runs two helpers of the bundled game SDK inside MainActivity under Robolectric and checks what
 * they leave behind: the lines GLog writes under the tag giant, and the popup window GiantToast
 * opens, with its text, its icon and its timed hiding.
 */
package com.velvadex.pro

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.evvenia.gup.utils.GLog
import com.evvenia.gup.widget.GiantToast
import com.ztgame.mobileappsdk.common.ResourceUtil
import com.ztgame.mobileappsdk.common.ZTSharedPrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SdkHelpersTest {

    @Test
    fun `GLog writes under the tag giant only while the SDK's log switch is on`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        GLog.d("pay", "started")
        GLog.e("failed")
        // Storing false under the package name as key turns the SDK's log switch off, so the
        // GLog.i that follows writes nothing.
        ZTSharedPrefs.putBoolean(activity, activity.packageName, false)
        GLog.i("pay", "hidden")
        // Each message ends with a thread id that changes from run to run, so only the text before
        // " 线程id" is compared. The one-argument GLog.e logs under the method name unkonw_method.
        assertEquals(listOf("Method_Log【pay】-- started", "Method_Log【unkonw_method】-- failed"),
            ShadowLog.getLogsForTag("giant").map { it.msg.substringBefore(" 线程id") })
    }

    @Test
    fun `GiantToast shows the masked name, the account icon and the welcome, then hides`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun shown() = shadowOf(activity.application).latestPopupWindow
        fun view(name: String) = shown().contentView.findViewById<android.view.View>(ResourceUtil.getId(activity, name))
        fun text() = (view("evvenia_gup_toast_txt") as TextView).text.toString()

        GiantToast.getInstance().showText(activity, "player12345", 1)
        assertTrue(shown().isShowing)
        // For this eleven-character name the toast keeps the first three and the last two
        // characters and masks the rest.
        assertEquals("pla****45，欢迎进入游戏", text())
        val icon = (view("evvenia_gup_toast_img") as ImageView).drawable as BitmapDrawable
        assertEquals(100, icon.bitmap.width)
        // Two seconds of main-looper time are enough for the toast's delayed hide to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shown().isShowing)

        GiantToast.getInstance().showText(activity, "lele5", 0, true)
        assertEquals("lele5，扫码登录成功，欢迎进入游戏", text())
        GiantToast.getInstance().dismiss()
        assertFalse(shown().isShowing)
    }
}
