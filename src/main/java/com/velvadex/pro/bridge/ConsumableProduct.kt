/*
 * Details of one consumable product, sent as a seven-element list in declaration order. The price
 * comes both as display strings and as an amount in micros.
 */
package com.velvadex.pro.bridge

/** 消耗型商品详情 */
data class ConsumableProduct (
  val productId: String,
  val price: String,
  val originalPrice: String,
  val priceCurrencyCode: String,
  val priceAmountMicros: Long,
  val localizedTitle: String,
  val localizedDescription: String
)
{
  companion object {
    /**
     * Positional read: index order must match toList(), and index 4 must hold a Long.
     */
    fun fromList(pigeonVar_list: List<Any?>): ConsumableProduct {
      val productId = pigeonVar_list[0] as String
      val price = pigeonVar_list[1] as String
      val originalPrice = pigeonVar_list[2] as String
      val priceCurrencyCode = pigeonVar_list[3] as String
      // Micros are millionths of the currency unit, so 990000 with code USD is 0.99, shown in
      // price as "$0.99".
      val priceAmountMicros = pigeonVar_list[4] as Long
      val localizedTitle = pigeonVar_list[5] as String
      val localizedDescription = pigeonVar_list[6] as String
      return ConsumableProduct(productId, price, originalPrice, priceCurrencyCode, priceAmountMicros, localizedTitle, localizedDescription)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      productId,
      price,
      originalPrice,
      priceCurrencyCode,
      priceAmountMicros,
      localizedTitle,
      localizedDescription,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is ConsumableProduct) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
