/*
 * Implements the Flutter-facing push calls on Android with Firebase Messaging and the notification
 * runtime permission, and forwards native push events back to Flutter. On Android 13 and later, a
 * permission request goes to the activity. It completes only when the host passes the answer to
 * handlePermissionResult, which invokes the stored callback. Token and topic calls complete from
 * Firebase task listeners, and topic and delete failures come back as false rather than as errors.
 * Events bound for Flutter are posted to the main thread before they reach flutterApi.
 */
package com.velvadex.pro.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.BinaryMessenger

/**
 * 推送通知 Bridge API 实现
 * 处理 Flutter -> Native 的调用
 */
class PushNotificationBridgeApiImpl(
  private val context: Context,
  private val binaryMessenger: BinaryMessenger,
) : PushNotificationBridgeApi {

  /**
   * This is the native-to-Flutter side, built on the same messenger; it is only called from the
   * mainHandler posts below.
   */
  private val flutterApi = PushNotificationFlutterApi(binaryMessenger)
  /**
   * Every event method posts through this handler, so flutterApi is always called on the main
   * thread, whichever thread the event method runs on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /** Waits for the user's answer to the notification permission dialog. */
  private var pendingPermissionCallback: ((Result<PushPermissionStatus>) -> Unit)? = null

  companion object {
    private const val TAG = "[android]"
    private const val MODULE = "push"
    private const val CLASS_NAME = "PushNotificationBridgeApiImpl"
    // requestPermissions passes this code back to the activity's permission result callback. It
    // differs from the calendar request's 1001, so each answer reaches its own handler.
    private const val REQUEST_CODE_NOTIFICATION = 1002
  }

  /**
   * 请求推送权限
   */
  override fun requestPermission(callback: (Result<PushPermissionStatus>) -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Only an Activity context can show the dialog. If this object was built with any other
      // context, every request on Android 13 or later fails with "Activity not found".
      val activity = context as? Activity
      if (activity != null) {
        // The answer comes back through handlePermissionResult.
        pendingPermissionCallback = callback
        ActivityCompat.requestPermissions(
          activity,
          arrayOf(Manifest.permission.POST_NOTIFICATIONS),
          REQUEST_CODE_NOTIFICATION
        )
      } else {
        callback(Result.failure(Exception("Activity not found")))
      }
    } else {
      // Android 13 以下不需要运行时权限
      callback(Result.success(PushPermissionStatus.GRANTED))
    }
  }

  /**
   * 处理通知权限请求结果（由 Activity 的 onRequestPermissionsResult 转交）
   */
  fun handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    // Answers to other request codes are ignored, so the stored callback survives results meant
    // for other requests.
    if (requestCode == REQUEST_CODE_NOTIFICATION) {
      // An interrupted request gives an empty array, which counts as DENIED.
      val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
      // Only the first grant result is read, because exactly one permission was requested.
      // Clearing the field after the call means a repeated result without a new request does
      // nothing.
      pendingPermissionCallback?.invoke(Result.success(if (granted) PushPermissionStatus.GRANTED else PushPermissionStatus.DENIED))
      pendingPermissionCallback = null
    }
  }

  /**
   * 获取权限状态
   */
  override fun getPermissionStatus(callback: (Result<PushPermissionStatus>) -> Unit) {
    // Uses the same version split as requestPermission, so both calls agree on devices below
    // Android 13.
    val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val permission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS
      )
      if (permission == PackageManager.PERMISSION_GRANTED) {
        PushPermissionStatus.GRANTED
      } else {
        PushPermissionStatus.DENIED
      }
    } else {
      PushPermissionStatus.GRANTED
    }
    // This answers synchronously, before the method returns, unlike the Firebase-backed calls.
    callback(Result.success(status))
  }

  /**
   * 获取推送 Token
   */
  override fun getToken(callback: (Result<String?>) -> Unit) {
    // The token arrives asynchronously, and the callback runs when the Firebase task finishes. A
    // failed task that carries no exception still fails, with a generic message.
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
      if (task.isSuccessful) {
        val token = task.result
        // Only the first 20 characters are logged, so the full token is not written to the log.
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getToken] FCM Token: ${token?.take(20)}...")
        callback(Result.success(token))
      } else {
        Log.e(TAG, "[$MODULE] [$CLASS_NAME] [getToken] Failed to get FCM token", task.exception)
        callback(Result.failure(task.exception ?: Exception("Get token failed")))
      }
    }
  }

  /**
   * 订阅主题
   */
  override fun subscribeTopic(topic: String, callback: (Result<Boolean>) -> Unit) {
    FirebaseMessaging.getInstance().subscribeToTopic(topic)
      .addOnCompleteListener { task ->
        if (task.isSuccessful) {
          Log.d(TAG, "[$MODULE] [$CLASS_NAME] [subscribeTopic] Subscribed to topic: $topic")
          callback(Result.success(true))
        } else {
          Log.e(TAG, "[$MODULE] [$CLASS_NAME] [subscribeTopic] Failed to subscribe to topic: $topic", task.exception)
          // A failure is reported as a successful false, not an error, so Flutter sees no
          // exception; the cause goes only to the log.
          callback(Result.success(false))
        }
      }
  }

  /**
   * 取消订阅主题
   */
  override fun unsubscribeTopic(topic: String, callback: (Result<Boolean>) -> Unit) {
    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
      .addOnCompleteListener { task ->
        if (task.isSuccessful) {
          Log.d(TAG, "[$MODULE] [$CLASS_NAME] [unsubscribeTopic] Unsubscribed from topic: $topic")
          callback(Result.success(true))
        } else {
          Log.e(TAG, "[$MODULE] [$CLASS_NAME] [unsubscribeTopic] Failed to unsubscribe from topic: $topic", task.exception)
          callback(Result.success(false))
        }
      }
  }

  /**
   * 删除推送 Token
   */
  override fun deleteToken(callback: (Result<Boolean>) -> Unit) {
    // Like the topic calls, this reports a failed deletion as false rather than as an error.
    FirebaseMessaging.getInstance().deleteToken()
      .addOnCompleteListener { task ->
        if (task.isSuccessful) {
          Log.d(TAG, "[$MODULE] [$CLASS_NAME] [deleteToken] Token deleted")
          callback(Result.success(true))
        } else {
          Log.e(TAG, "[$MODULE] [$CLASS_NAME] [deleteToken] Failed to delete token", task.exception)
          callback(Result.success(false))
        }
      }
  }

  // ==================== 推送事件回调（Native -> Flutter）====================

  /**
   * Token 刷新回调
   */
  fun onTokenRefresh(token: String) {
    mainHandler.post {
      // The reply callback is empty, so whatever Flutter answers is dropped.
      flutterApi.onTokenRefresh(token) {}
    }
  }

  /**
   * 消息接收回调
   */
  fun onMessageReceived(message: PushMessageData) {
    mainHandler.post {
      flutterApi.onMessageReceived(message) {}
    }
  }

  /**
   * 消息点击回调
   */
  fun onMessageClicked(message: PushMessageData) {
    mainHandler.post {
      flutterApi.onMessageClicked(message) {}
    }
  }
}
