// Stand-in for Flutter's embedding (not served by any registry): an engine that runs no Dart and
// only carries the messenger of its DartExecutor.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
