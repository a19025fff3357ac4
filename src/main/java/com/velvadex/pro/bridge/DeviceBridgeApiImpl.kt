/*
 * Answers the getDeviceId request by reading the secure ANDROID_ID setting through the context's
 * content resolver and passing it to the callback, which DeviceBridgeApi.setUp turns into a
 * channel reply.
 */
package com.velvadex.pro.bridge

import android.content.Context
import android.provider.Settings
import android.util.Log

/**
 * 设备信息 API 实现类
 *
 * 提供设备唯一标识获取功能：
 * - 获取 Android ID（Settings.Secure.ANDROID_ID）
 *
 * @param context Android 应用上下文
 */
class DeviceBridgeApiImpl(private val context: Context) : DeviceBridgeApi {

    companion object {
        private const val TAG = "[android]"
        private const val MODULE = "device"
        private const val CLASS_NAME = "DeviceBridgeApiImpl"
    }

    /**
     * 获取设备唯一标识
     *
     * 使用 Settings.Secure.ANDROID_ID 获取设备唯一标识
     *
     * @param callback 结果回调
     *   - 成功：返回 Android ID 字符串
     *   - 失败：返回异常信息
     */
    override fun getDeviceId(callback: (Result<String?>) -> Unit) {
        try {
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getDeviceId] 开始获取设备ID")

            // 使用 Settings.Secure.ANDROID_ID 获取设备唯一标识
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // A null or empty ID is not treated as an error: the callback gets a success holding
            // null, so the caller receives null rather than an error.
            if (androidId.isNullOrEmpty()) {
                Log.w(TAG, "[$MODULE] [$CLASS_NAME] [getDeviceId] Android ID 为空或 null")
                callback(Result.success(null))
            } else {
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [getDeviceId] 成功获取 Android ID: $androidId")
                callback(Result.success(androidId))
            }

        } catch (e: Exception) {
            // Any exception from the settings lookup goes to the callback as a failure, which
            // setUp wraps with wrapError.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [getDeviceId] 获取设备ID失败", e)
            callback(Result.failure(e))
        }
    }
}
