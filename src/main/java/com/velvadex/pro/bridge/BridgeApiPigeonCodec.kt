/*
 * Extends Flutter's standard message codec with the bridge's own enums and data classes, each
 * behind a type byte from 129 to 141. Writing puts the type byte first and then the value in
 * standard form: an enum's raw Int or a data class's toList(). Reading maps the byte back and
 * rebuilds the value with ofRaw or fromList. Nested values go through the same methods, so a list
 * of CalendarEvent inside a CalendarSyncResult is encoded element by element. Bytes not listed
 * fall through to the standard codec, and the codec at the channel's other end must use the same
 * bytes.
 */
package com.velvadex.pro.bridge

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The codec of BridgeApi, DeviceBridgeApi and PushNotificationBridgeApi: every enum and data class
 * of the bridge travels behind its own type byte, an enum as its raw value, a data class as its
 * toList().
 */
open class BridgeApiPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // The raw value comes back as an Int. An unknown raw value such as 9 gives null, not an
        // exception.
        return (readValue(buffer) as Int?)?.let {
          PushPermissionStatus.ofRaw(it)
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as Int?)?.let {
          CalendarPermissionStatus.ofRaw(it)
        }
      }
      131.toByte() -> {
        // A value that is not a list gives null instead of throwing; a list with the wrong element
        // types throws inside fromList.
        return (readValue(buffer) as? List<Any?>)?.let {
          PaymentRequest.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PaymentResult.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ConsumableProduct.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ConsumableProductQueryResult.fromList(it)
        }
      }
      135.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          SubscriptionPricingPhase.fromList(it)
        }
      }
      136.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          SubscriptionProduct.fromList(it)
        }
      }
      137.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          SubscriptionProductQueryResult.fromList(it)
        }
      }
      138.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          GAEventRequest.fromList(it)
        }
      }
      139.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          CalendarEvent.fromList(it)
        }
      }
      140.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          CalendarSyncResult.fromList(it)
        }
      }
      141.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PushMessageData.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    // The first matching branch wins. Every bridge type must be checked before the else branch,
    // because the standard codec throws for classes it does not know.
    when (value) {
      is PushPermissionStatus -> {
        // Example: PushPermissionStatus.DENIED is written as byte 129 followed by the standard
        // encoding of Int 1, and the 129 branch reads it back as DENIED.
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is CalendarPermissionStatus -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is PaymentRequest -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is PaymentResult -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is ConsumableProduct -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is ConsumableProductQueryResult -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is SubscriptionPricingPhase -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is SubscriptionProduct -> {
        stream.write(136)
        writeValue(stream, value.toList())
      }
      is SubscriptionProductQueryResult -> {
        stream.write(137)
        writeValue(stream, value.toList())
      }
      is GAEventRequest -> {
        stream.write(138)
        writeValue(stream, value.toList())
      }
      is CalendarEvent -> {
        stream.write(139)
        writeValue(stream, value.toList())
      }
      is CalendarSyncResult -> {
        stream.write(140)
        writeValue(stream, value.toList())
      }
      is PushMessageData -> {
        stream.write(141)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
