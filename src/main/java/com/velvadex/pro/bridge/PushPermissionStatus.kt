/*
 * Push permission granted or denied, sent over the bridge as raw 0 or 1.
 */
package com.velvadex.pro.bridge

/** 推送权限状态 */
enum class PushPermissionStatus(val raw: Int) {
  GRANTED(0),
  DENIED(1);

  companion object {
    fun ofRaw(raw: Int): PushPermissionStatus? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
