/*
 * Describes a payment outcome as a four-element list of success, orderId, message and errorCode.
 * Only success is required; the other three default to null.
 */
package com.velvadex.pro.bridge

/**
 * Payment result data class.
 */
data class PaymentResult (
  val success: Boolean,
  /** 支付订单号（成功时返回） */
  val orderId: String? = null,
  /** 错误消息（失败时返回）*/
  val message: String? = null,
  /** 错误码（失败时返回） */
  val errorCode: String? = null

)
{
  companion object {
    /**
     * Index 0 must hold a Boolean. Indices 1 to 3 may be null, but they must still be present in
     * the list.
     */
    fun fromList(pigeonVar_list: List<Any?>): PaymentResult {
      val success = pigeonVar_list[0] as Boolean
      val orderId = pigeonVar_list[1] as String?
      val message = pigeonVar_list[2] as String?
      val errorCode = pigeonVar_list[3] as String?
      return PaymentResult(success, orderId, message, errorCode)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      success,
      orderId,
      message,
      errorCode,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PaymentResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
