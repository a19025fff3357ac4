/*
 * Holds one analytics event request as a five-element list. fromList reads the fields by position
 * in declaration order and toList writes them in that same order, so the positions form the
 * exchange format.
 */
package com.velvadex.pro.bridge

/** GA 事件请求数据类 */
data class GAEventRequest (
  val gameId: String,
  val eventType: String,
  val eventData: String,
  val policyType: Long,
  val isCollectBaseData: Boolean
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): GAEventRequest {
      val gameId = pigeonVar_list[0] as String
      val eventType = pigeonVar_list[1] as String
      val eventData = pigeonVar_list[2] as String
      val policyType = pigeonVar_list[3] as Long
      val isCollectBaseData = pigeonVar_list[4] as Boolean
      return GAEventRequest(gameId, eventType, eventData, policyType, isCollectBaseData)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      gameId,
      eventType,
      eventData,
      policyType,
      isCollectBaseData,
    )
  }
  /**
   * Equality checks the type, then identity, then compares the toList forms with
   * BridgeApiPigeonUtils.deepEquals, and hashCode hashes the same list.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is GAEventRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
