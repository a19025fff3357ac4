package com.velvadex.pro.bridge

/** Helpers shared by the Pigeon APIs of this bridge. */
object BridgeApiPigeonUtils {

  /** A reply that carries a value is a one-element list. */
  fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
  }

  /**
   * A reply that carries an error is [code, message, details]. A FlutterError keeps its own
   * fields; any other exception is named by its class and keeps its message.
   */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(
        exception.code,
        exception.message,
        exception.details
      )
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.message,
        "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)
      )
    }
  }

  /** Compares lists and maps element by element, anything else with equals. */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      return a.size == b.size && a.all { b.containsKey(it.key) && deepEquals(it.value, b[it.key]) }
    }
    return a == b
  }
}
