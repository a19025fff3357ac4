/*
 * One pricing phase of a subscription, sent as a six-element list in declaration order. The micros
 * amount and the cycle count are Strings; the billing period and recurrence mode are Longs.
 */
package com.velvadex.pro.bridge

/** 订阅定价阶段 */
data class SubscriptionPricingPhase (
  val priceCurrencyCode: String,
  val billingCycleCount: String,
  val priceAmountMicros: String,
  val billingPeriod: Long,
  val formattedPrice: String,
  val recurrenceMode: Long
)
{
  companion object {
    /**
     * Positional read: swapping indices 2 and 3 would throw, since index 2 must be a String and
     * index 3 a Long, such as "4990000" and 30.
     */
    fun fromList(pigeonVar_list: List<Any?>): SubscriptionPricingPhase {
      val priceCurrencyCode = pigeonVar_list[0] as String
      val billingCycleCount = pigeonVar_list[1] as String
      val priceAmountMicros = pigeonVar_list[2] as String
      val billingPeriod = pigeonVar_list[3] as Long
      val formattedPrice = pigeonVar_list[4] as String
      val recurrenceMode = pigeonVar_list[5] as Long
      return SubscriptionPricingPhase(priceCurrencyCode, billingCycleCount, priceAmountMicros, billingPeriod, formattedPrice, recurrenceMode)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      priceCurrencyCode,
      billingCycleCount,
      priceAmountMicros,
      billingPeriod,
      formattedPrice,
      recurrenceMode,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SubscriptionPricingPhase) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
