/*
 * Carries the outcome of a consumable product query as a three-element list: toList writes
 * success, products and message in that order, and fromList reads them back from the same
 * positions, so the two methods must change together.
 */
package com.velvadex.pro.bridge

/** Result of consumable product query. */
data class ConsumableProductQueryResult (
  /** Whether the query was successful */
  val success: Boolean,
  /** List of consumable products */
  val products: List<ConsumableProduct>,
  /** Error message if query failed */
  val message: String? = null

)
{
  companion object {
    /**
     * Index 2 must exist even when message is null, because a shorter list makes this read throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): ConsumableProductQueryResult {
      val success = pigeonVar_list[0] as Boolean
      val products = pigeonVar_list[1] as List<ConsumableProduct>
      val message = pigeonVar_list[2] as String?
      return ConsumableProductQueryResult(success, products, message)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      success,
      products,
      message,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is ConsumableProductQueryResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
