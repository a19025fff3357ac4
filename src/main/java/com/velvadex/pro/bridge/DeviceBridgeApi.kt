package com.velvadex.pro.bridge

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * 设备相关API接口
 * 提供设备唯一标识获取等功能
 *
 * 对应Flutter端接口：DeviceBridgeApi
 */
/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface DeviceBridgeApi
{
  /** 获取设备唯一标识 */
  fun getDeviceId(callback: (Result<String?>) -> Unit)
  companion object {
    /** The codec used by DeviceBridgeApi. */
    val codec: MessageCodec<Any?> by lazy {
      BridgeApiPigeonCodec()
    }
    /** Sets up an instance of `DeviceBridgeApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: DeviceBridgeApi?, messageChannelSuffix: String = "") {
      // An empty suffix keeps the base channel name. A suffix "x" gives "...getDeviceId.x", so
      // several instances can register separate channels.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""      
      run {
				val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.DeviceBridgeApi.getDeviceId$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The incoming message is ignored because getDeviceId takes no arguments. The reply is
          // sent from the callback as either a wrapped error or a wrapped result.
          channel.setMessageHandler { _, reply ->
            api.getDeviceId() { result: Result<String?> ->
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
          // A null api removes the handler from this channel.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
