/*
 * Maps calendar permission states to the Int sent over the bridge; ofRaw returns null for unknown
 * values.
 */
package com.velvadex.pro.bridge

/** 日历权限状态 */
enum class CalendarPermissionStatus(val raw: Int) {
  GRANTED(0),
  DENIED(1),
  PERMANENTLY_DENIED(2),
  NOT_DETERMINED(3);

  companion object {
    fun ofRaw(raw: Int): CalendarPermissionStatus? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
