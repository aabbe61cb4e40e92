/*
 * Stand-in for Flutter's DartExecutor as a messenger: calls from Dart's side (dispatch) reach the
 * handler that the platform set for the channel, and calls that the platform sends reach the
 * listener that Dart's side set (dart). Calls travel as objects; no codec is involved.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart's side: gets each call that the platform sends on a channel. */
    var dart: ((String, MethodCall) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, call: MethodCall) {
        dart?.invoke(channel, call)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a call from Dart's side; a channel without a handler answers notImplemented. */
    fun dispatch(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
