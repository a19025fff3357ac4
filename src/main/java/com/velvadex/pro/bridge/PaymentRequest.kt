/*
 * Carries a payment request as a nine-element list moved by fromList and toList: the four required
 * fields amount, productName, moneyName and productId come first, followed by five optional
 * strings.
 */
package com.velvadex.pro.bridge

/** Payment request data class. */
data class PaymentRequest (
  /** Payment amount */
  val amount: Double,
  /** Product name for display */
  val productName: String,
  /** Currency display name */
  val moneyName: String,
  /** Product ID */
  val productId: String,
  /** Extra data */
  val extra: String? = null,
  /** Zone ID */
  val zoneId: String? = null,
  /** OpenID for user identification */
  val openid: String? = null,
  /** Order type */
  val orderType: String? = null,
  /** Trade info */
  val tradeInfo: String? = null

)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PaymentRequest {
      // The first four casts are non-null, so they throw if the entry is null or of another type.
      // Positions 4 to 8 accept null.
      val amount = pigeonVar_list[0] as Double
      val productName = pigeonVar_list[1] as String
      val moneyName = pigeonVar_list[2] as String
      val productId = pigeonVar_list[3] as String
      val extra = pigeonVar_list[4] as String?
      val zoneId = pigeonVar_list[5] as String?
      val openid = pigeonVar_list[6] as String?
      val orderType = pigeonVar_list[7] as String?
      val tradeInfo = pigeonVar_list[8] as String?
      return PaymentRequest(amount, productName, moneyName, productId, extra, zoneId, openid, orderType, tradeInfo)
    }
  }
  /**
   * This order must stay aligned with the fromList indices 0 to 8. For example, tradeInfo is
   * always at index 8.
   */
  fun toList(): List<Any?> {
    return listOf(
      amount,
      productName,
      moneyName,
      productId,
      extra,
      zoneId,
      openid,
      orderType,
      tradeInfo,
    )
  }
  /**
   * Checks the type first, then identity, then compares both nine-element lists field by field.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is PaymentRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
