/*
 * A subscription product with its plan, offer and pricing phases, sent as a ten-element list in
 * declaration order.
 */
package com.velvadex.pro.bridge

/** 订阅型商品详情 */
data class SubscriptionProduct (
  val productId: String,
  val localizedTitle: String,
  val localizedDescription: String,
  val groupId: String,
  val pricingPhases: List<SubscriptionPricingPhase>,
  val type: String,
  val name: String,
  val offerIdToken: String,
  val basePlanId: String,
  val offerTags: List<String>
)
{
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): SubscriptionProduct {
      val productId = pigeonVar_list[0] as String
      val localizedTitle = pigeonVar_list[1] as String
      val localizedDescription = pigeonVar_list[2] as String
      val groupId = pigeonVar_list[3] as String
      // Only the List type is checked here. Its elements are SubscriptionPricingPhase objects
      // already decoded by the codec under type byte 135.
      val pricingPhases = pigeonVar_list[4] as List<SubscriptionPricingPhase>
      val type = pigeonVar_list[5] as String
      val name = pigeonVar_list[6] as String
      val offerIdToken = pigeonVar_list[7] as String
      val basePlanId = pigeonVar_list[8] as String
      // Index 9 is the last one, so a list shorter than ten elements throws at this line or before
      // it.
      val offerTags = pigeonVar_list[9] as List<String>
      return SubscriptionProduct(productId, localizedTitle, localizedDescription, groupId, pricingPhases, type, name, offerIdToken, basePlanId, offerTags)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      productId,
      localizedTitle,
      localizedDescription,
      groupId,
      pricingPhases,
      type,
      name,
      offerIdToken,
      basePlanId,
      offerTags,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SubscriptionProduct) {
      return false
    }
    if (this === other) {
      return true
    }
    // Nested lists such as pricingPhases and offerTags are compared element by element through
    // deepEquals.
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
