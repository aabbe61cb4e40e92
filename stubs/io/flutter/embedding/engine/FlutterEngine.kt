/*
 * Stand-in for Flutter's engine: the messenger that carries channel calls between the platform and
 * Dart's side, and the plugin registry, which attaches each plugin to the engine and the activity.
 */
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterEngine(private val activity: Activity) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
    private val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, dartExecutor)
    private val added = mutableListOf<FlutterPlugin>()

    inner class PluginRegistry {
        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(binding)
            (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(activity))
        }
    }

    fun destroy() {
        added.forEach {
            (it as? ActivityAware)?.onDetachedFromActivity()
            it.onDetachedFromEngine(binding)
        }
        added.clear()
    }
}
