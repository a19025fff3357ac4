/*
 * Carries a subscription product query result across the native bridge as a positional list.
 * toList writes success, products and message in that order, and fromList reads them back by the
 * same indices. Equality and hashing compare those lists.
 */
package com.velvadex.pro.bridge

/** 用于与原生进行通信的生成数据类。 */
data class SubscriptionProductQueryResult(
  val success: Boolean,
  val products: List<SubscriptionProduct>,
  val message: String? = null
) {
  fun toList(): List<Any?> {
    return listOf(
      success,
      products,
      message,
    )
  }
  companion object {
    /**
     * Expects at least three elements in toList order. A missing index, or a first element that is
     * not a Boolean, throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): SubscriptionProductQueryResult {
      val success = pigeonVar_list[0] as Boolean
      val products = pigeonVar_list[1] as List<SubscriptionProduct>
      val message = pigeonVar_list[2] as String?
      return SubscriptionProductQueryResult(success, products, message)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SubscriptionProductQueryResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
