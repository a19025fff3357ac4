/*
 * Sends push events from Android to Dart: a token refresh, a received message and a tapped
 * message. Each call builds a channel from a fixed name plus the optional suffix, sends its
 * argument as a one-element list and turns the reply into a Result for the callback. A reply list
 * with more than one element is an error [code, message, details], and any other list is success.
 * A reply that is not a list means no Dart handler listens on the channel.
 */
package com.velvadex.pro.bridge

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Pigeon 生成的接口（Native -> Flutter）：推送事件回调
 */
class PushNotificationFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by PushNotificationFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      BridgeApiPigeonCodec()
    }
  }

  /** Token 刷新 */
  fun onTokenRefresh(tokenArg: String, callback: (Result<Unit>) -> Unit)
{
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.flutter_velvadex.PushNotificationFlutterApi.onTokenRefresh$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(tokenArg)) {
      if (it is List<*>) {
        // Example: the reply ["bad-token", "expired", null] has three elements and becomes a
        // FlutterError with that code, message and details, while the reply [null] is success.
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // An empty reply means no Dart handler listens on this channel.
        callback(Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
      }
    }
  }

  /** 收到推送消息 */
  fun onMessageReceived(messageArg: PushMessageData, callback: (Result<Unit>) -> Unit)
{
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.flutter_velvadex.PushNotificationFlutterApi.onMessageReceived$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The message is sent whole, and the codec writes it under type byte 141 as its toList().
    channel.send(listOf(messageArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // An empty reply means no Dart handler listens on this channel.
        callback(Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
      }
    }
  }

  /** 点击推送消息 */
  fun onMessageClicked(messageArg: PushMessageData, callback: (Result<Unit>) -> Unit)
{
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.flutter_velvadex.PushNotificationFlutterApi.onMessageClicked$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(messageArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // An empty reply means no Dart handler listens on this channel.
        callback(Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
      }
    }
  }
}
