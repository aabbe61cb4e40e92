/* Stand-in for Flutter's BinaryMessenger: carries method calls to Dart's side and holds the platform's handlers. */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, call: MethodCall)
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
