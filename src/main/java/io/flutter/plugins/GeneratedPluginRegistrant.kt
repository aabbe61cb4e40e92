package io.flutter.plugins

import android.util.Log
import com.Brisaza.brisaza.BrisazaPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Registers the app's Flutter plugins with the engine, as Flutter's tool generates it. */
object GeneratedPluginRegistrant {
    private const val TAG = "GeneratedPluginRegistrant"

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        try {
            flutterEngine.plugins.add(BrisazaPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin brisaza, com.Brisaza.brisaza.BrisazaPlugin", e)
        }
    }
}
