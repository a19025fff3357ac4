/*
 * Declares the calls Flutter can make into Android (payment, product queries, analytics events,
 * calendar permission and sync) and binds each one to its own message channel. setUp registers one
 * handler per method on the given messenger. Each handler takes its arguments from a list, calls
 * the implementation and replies with a list: one element on success, or three (code, message,
 * details) on failure, as built by BridgeApiPigeonUtils. The three purchase methods answer through
 * a callback, so their reply can come later; the four others return directly. Passing a null
 * implementation removes all seven handlers.
 */
package com.velvadex.pro.bridge

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * 数据桥统一接口（Flutter -> Native）：SDK支付、商品查询、数据统计事件上报、日历权限与同步
 */
/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface BridgeApi {
  /** SDK 支付 */
  fun ztPay(request: PaymentRequest, callback: (Result<PaymentResult>) -> Unit)

  /** 查询消耗型商品 */
  fun queryConsumableProducts(skus: List<String>, callback: (Result<ConsumableProductQueryResult>) -> Unit)

  /** 查询订阅型商品 */
  fun querySubscriptionProducts(skus: List<String>, callback: (Result<SubscriptionProductQueryResult>) -> Unit)

  /** 数据统计事件上报 */
  fun onGAEvent(request: GAEventRequest)

  /** 检查日历权限 */
  fun checkCalendarPermission(): CalendarPermissionStatus

  /** 请求日历权限 */
  fun requestCalendarPermission(): CalendarPermissionStatus

  /** 同步日历事件 */
  fun syncCalendar(): CalendarSyncResult

  companion object {
    /** The codec used by BridgeApi. */
    val codec: MessageCodec<Any?> by lazy {
      BridgeApiPigeonCodec()
    }
    /** Sets up an instance of `BridgeApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: BridgeApi?, messageChannelSuffix: String = "") {
      // With suffix "main" the payment channel name ends in "ztPay.main"; with the empty default
      // it ends in "ztPay".
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.ztPay$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Flutter sends the arguments as a list in parameter order. Element 0 is the single
            // request, already turned into a PaymentRequest by the codec's type byte.
            val requestArg = args[0] as PaymentRequest
            // The reply is sent from inside the callback, so the Flutter caller keeps waiting
            // until the implementation answers.
            api.ztPay(requestArg) { result: Result<PaymentResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                // A failure goes out as [code, message, details]; a success goes out as a
                // one-element list, even when the value is null.
                reply.reply(BridgeApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(BridgeApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          // Clears any handler registered earlier under this name, so Flutter calls to it no
          // longer reach an implementation.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.queryConsumableProducts$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val skusArg = args[0] as List<String>
            api.queryConsumableProducts(skusArg) { result: Result<ConsumableProductQueryResult> ->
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.querySubscriptionProducts$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val skusArg = args[0] as List<String>
            api.querySubscriptionProducts(skusArg) { result: Result<SubscriptionProductQueryResult> ->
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.onGAEvent$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as GAEventRequest
            // The method returns nothing, so success is the one-element list [null]. A thrown
            // exception is caught and sent as an error list instead of escaping the handler.
            val wrapped: List<Any?> = try {
              api.onGAEvent(requestArg)
              listOf(null)
            } catch (exception: Throwable) {
              BridgeApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.checkCalendarPermission$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // These three methods take no arguments, so the incoming message is ignored.
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // Runs synchronously on the thread the messenger delivers on and replies at once
              // with the status.
              listOf(api.checkCalendarPermission())
            } catch (exception: Throwable) {
              BridgeApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.requestCalendarPermission$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.requestCalendarPermission())
            } catch (exception: Throwable) {
              BridgeApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.flutter_velvadex.BridgeApi.syncCalendar$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.syncCalendar())
            } catch (exception: Throwable) {
              BridgeApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
