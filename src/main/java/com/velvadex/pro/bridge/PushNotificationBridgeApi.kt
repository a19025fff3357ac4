/*
 * Declares the six push calls Flutter can make into native code and binds each one to its own
 * Pigeon message channel. setUp creates one BasicMessageChannel per call, all sharing a single
 * codec. When a message arrives, the handler decodes any arguments, calls the matching api method,
 * and replies only when that method's callback fires, wrapping either the value or the error.
 * Passing null for api clears every handler instead of registering one.
 */
package com.velvadex.pro.bridge

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Pigeon 生成的接口（Flutter -> Native）
 */
interface PushNotificationBridgeApi{
  /** 请求推送权限 */
  fun requestPermission(callback: (Result<PushPermissionStatus>) -> Unit)

  /** 获取权限状态 */
  fun getPermissionStatus(callback: (Result<PushPermissionStatus>) -> Unit)

  /** 获取推送 Token */
  fun getToken(callback: (Result<String?>) -> Unit)

  /** 订阅主题 */
  fun subscribeTopic(topic: String, callback: (Result<Boolean>) -> Unit)

  /** 取消订阅主题 */
  fun unsubscribeTopic(topic: String, callback: (Result<Boolean>) -> Unit)

  /** 删除推送 Token */
  fun deleteToken(callback: (Result<Boolean>) -> Unit)

  companion object {
    /** The codec used by PushNotificationBridgeApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Built once, on first access, and reused for every channel that setUp creates.
      BridgeApiPigeonCodec()
    }
    /** Sets up an instance of `PushNotificationBridgeApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: PushNotificationBridgeApi?, messageChannelSuffix: String = "") {
      // An empty suffix leaves channel names bare, while a suffix such as "beta" turns the name
      // into ...requestPermission.beta. A second setUp with another suffix therefore registers
      // separate handlers instead of replacing these.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        // The name, suffix included, must equal the one the Dart side sends on; otherwise no
        // handler here receives the call.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.PushNotificationBridgeApi.requestPermission$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The message is ignored because this call takes no arguments. The reply is sent when
          // the api invokes its callback, not when the handler returns, so it can follow an
          // asynchronous task.
          channel.setMessageHandler { message, reply ->
            api.requestPermission{ result: Result<PushPermissionStatus> ->
              val error = result.exceptionOrNull()
              // Failures travel back through wrapError and successes through wrapResult, so the
              // Dart side can tell the two apart.
              if (error != null) {
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                // Failures were already handled above, so a null here only means the api succeeded
                // with a null value.
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          // With a null api this removes the channel's handler, so setUp(messenger, null) undoes
          // an earlier registration.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.PushNotificationBridgeApi.getPermissionStatus$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            api.getPermissionStatus{ result: Result<PushPermissionStatus> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // The result type is String?, so a successful null token still goes through wrapResult,
        // not wrapError.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.PushNotificationBridgeApi.getToken$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            api.getToken{ result: Result<String?> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.PushNotificationBridgeApi.subscribeTopic$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val topicArg = args[0] as String
            api.subscribeTopic(topicArg) { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Decodes the topic the same way as subscribeTopic, from slot 0 of the argument list.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.PushNotificationBridgeApi.unsubscribeTopic$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val topicArg = args[0] as String
            api.unsubscribeTopic(topicArg) { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.PushNotificationBridgeApi.deleteToken$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            api.deleteToken{ result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
