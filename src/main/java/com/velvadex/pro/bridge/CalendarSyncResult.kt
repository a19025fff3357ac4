/*
 * The reply of a calendar sync, sent as a four-element list: a success flag, the events, their
 * count and an optional provider message.
 */
package com.velvadex.pro.bridge

/** 日历同步结果 */
data class CalendarSyncResult (
  val success: Boolean,
  val events: List<CalendarEvent>,
  val syncedCount: Int,
  val providerMessage: String? = null
)
{
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): CalendarSyncResult {
      val success = pigeonVar_list[0] as Boolean
      // The cast checks only that this is a List. Its elements are already CalendarEvent objects,
      // because the codec decoded each one under type byte 139.
      val events = pigeonVar_list[1] as List<CalendarEvent>
      val syncedCount = pigeonVar_list[2] as Int
      val providerMessage = pigeonVar_list[3] as String?
      return CalendarSyncResult(success, events, syncedCount, providerMessage)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      success,
      events,
      syncedCount,
      providerMessage,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is CalendarSyncResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
