/*
 * Stand-in for Flutter's FlutterActivity: no Dart VM and no FlutterView. onCreate makes the engine
 * and hands it to configureFlutterEngine, whose default registers the app's plugins as Flutter's
 * does; onDestroy detaches them.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(engine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(engine)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
