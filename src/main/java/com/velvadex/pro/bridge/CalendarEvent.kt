/*
 * Carries one calendar entry across the bridge as an eight-element list in declaration order.
 * Start and end times are Long values, and only description and location may be null.
 */
package com.velvadex.pro.bridge

/** 日历事件 */
data class CalendarEvent (
  val id: String,
  val title: String,
  val description: String? = null,
  val startTime: Long,
  val endTime: Long,
  val location: String? = null,
  val allDay: Boolean,
  val calendarName: String
)
{
  companion object {
    /**
     * Reads by position, so the index order must match toList(). A null in a non-null slot such as
     * index 0 throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): CalendarEvent {
      val id = pigeonVar_list[0] as String
      val title = pigeonVar_list[1] as String
      val description = pigeonVar_list[2] as String?
      val startTime = pigeonVar_list[3] as Long
      val endTime = pigeonVar_list[4] as Long
      val location = pigeonVar_list[5] as String?
      val allDay = pigeonVar_list[6] as Boolean
      val calendarName = pigeonVar_list[7] as String
      return CalendarEvent(id, title, description, startTime, endTime, location, allDay, calendarName)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
      title,
      description,
      startTime,
      endTime,
      location,
      allDay,
      calendarName,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is CalendarEvent) {
      return false
    }
    if (this === other) {
      return true
    }
    return BridgeApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  /**
   * Hashes the same list that equals compares, so equal events give equal hash codes.
   */
  override fun hashCode(): Int = toList().hashCode()
}
