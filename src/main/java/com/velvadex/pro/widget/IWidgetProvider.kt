package com.velvadex.pro.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/**
 * 小工具生命周期回调接口
 */
interface IWidgetProvider {
    /**
     * 当小工具第一次被添加时触发
     */
    fun onEnabled(context: Context)

    /**
     * 当小工具需要更新时触发（包括第一次添加）
     * 这是主要的 UI 更新时机
     * @param context 上下文
     * @param appWidgetManager AppWidget 管理器
     * @param appWidgetIds 需要更新的小工具 ID 数组
     */
    fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray)

    /**
     * 当小工具从桌面移除时触发
     * @param context 上下文
     * @param appWidgetIds 被删除的小工具 ID 数组
     */
    fun onDeleted(context: Context, appWidgetIds: IntArray)

    /**
     * 当最后一个小工具被移除时触发
     */
    fun onDisabled(context: Context)

    /**
     * 接收广播消息时触发
     * @param context 上下文
     * @param intent 广播意图
     */
    fun onReceive(context: Context, intent: Intent)
}
