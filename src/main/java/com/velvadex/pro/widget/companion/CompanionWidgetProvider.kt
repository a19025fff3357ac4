package com.velvadex.pro.widget.companion

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.velvadex.pro.R
import com.velvadex.pro.widget.IWidgetProvider

/**
 * 陪伴小组件 Provider：每个回调都交给以自身和布局构建的 CompanionWidgetProviderDelegate
 */
open class CompanionWidgetProvider(layoutResId: Int) : AppWidgetProvider(), IWidgetProvider {

    private val delegate = CompanionWidgetProviderDelegate(this, layoutResId)

    override fun onEnabled(context: Context) = delegate.onEnabled(context)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        delegate.onUpdate(context, appWidgetManager, appWidgetIds)

    override fun onDeleted(context: Context, appWidgetIds: IntArray) = delegate.onDeleted(context, appWidgetIds)

    override fun onDisabled(context: Context) = delegate.onDisabled(context)

    /**
     * The base class first dispatches the standard widget broadcasts to the callbacks above; the
     * delegate then handles the custom actions.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        delegate.onReceive(context, intent)
    }
}

/** 陪伴小组件 2x2 */
class CompanionWidgetProvider2x2 : CompanionWidgetProvider(R.layout.widget_companion_2x2)

/** 陪伴小组件 4x2 */
class CompanionWidgetProvider4x2 : CompanionWidgetProvider(R.layout.widget_companion_4x2)
