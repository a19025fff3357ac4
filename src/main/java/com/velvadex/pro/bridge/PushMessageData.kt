/*
 * Carries one push message across the Pigeon bridge. toList writes the fields as a five-slot list
 * in declaration order, fromList reads them back by the same positions, and equals and hashCode
 * both go through toList.
 */
package com.velvadex.pro.bridge

/** 推送消息数据（Pigeon 数据类） */
data class PushMessageData (
  val messageId: String,
  val title: String? = null,
  val body: String? = null,
  val data: Map<String?, Any?>? = null,
  val receivedAt: Long

) {
  companion object {
    /**
     * Slot order must match toList; a list shorter than five slots, or a slot of the wrong type,
     * throws instead of yielding null fields.
     */
    fun fromList(pigeonVar_list: List<Any?>): PushMessageData {
      val messageId = pigeonVar_list[0] as String
      val title = pigeonVar_list[1] as String?
      val body = pigeonVar_list[2] as String?
      val data = pigeonVar_list[3] as Map<String?, Any?>?
      val receivedAt = pigeonVar_list[4] as Long
      return PushMessageData(messageId, title, body, data, receivedAt)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      messageId,
      title,
      body,
      data,
      receivedAt,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PushMessageData) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
