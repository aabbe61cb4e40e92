/*
 * Registers a broadcast receiver for Play services' SMS retrieval, starts the retriever, and sends
 * the retrieved message over the channel as a "message" call tagged with the session id. The
 * receiver and session fields move together: start first tears down any previous session, and stop
 * clears both, so at most one receiver is registered at a time. The reply to start is a Boolean
 * saying whether listening began, never an error. Both a successful retrieval and a timeout
 * unregister the receiver from inside onReceive.
 */
package com.quavano.mountainHeaven

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.flutter.plugin.common.MethodChannel

/**
 * SMS Retriever for the signup phone-verification sheet.
 *
 * Listens for the verification SMS through Play services and forwards the
 * message, as received, to Dart together with the session id it was started
 * with.
 */
class SignupSmsRetriever(private val activity: Activity, private val channel: MethodChannel) {

    /**
     * The receiver currently registered. onReceive compares itself to this field to tell whether
     * it is still the live one.
     */
    private var receiver: BroadcastReceiver? = null
    /** Owner token (null before start). A stray "stop" from a previous
     *  verification attempt names an old session and is ignored. */
    private var session: Int? = null

    fun start(sessionId: Int, result: MethodChannel.Result) {
        // Replaces any earlier session and unregisters its receiver, so two receivers never both
        // handle a broadcast.
        stop()
        session = sessionId
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A receiver that has been replaced or stopped drops any broadcasts that still
                // reach it.
                if (this@SignupSmsRetriever.receiver != this) return
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                // Broadcasts carrying a consent intent belong to the SMS User
                // Consent flow; ignore them.
                if (intent.hasExtra(SmsRetriever.EXTRA_CONSENT_INTENT)) return
                @Suppress("DEPRECATION")
                val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                when (status?.statusCode) {
                    // SUCCESS: the message was retrieved.
                    CommonStatusCodes.SUCCESS -> {
                        val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                        // Unregisters before forwarding, so a second broadcast for this session
                        // cannot send the message again.
                        stop()
                        if (message != null) {
                            // The session id comes from the captured start argument, not the
                            // field, because stop has just cleared the field.
                            channel.invokeMethod(
                                "message",
                                mapOf("session" to sessionId, "message" to message),
                            )
                        }
                    }
                    // TIMEOUT: the retriever stopped waiting; release the receiver.
                    CommonStatusCodes.TIMEOUT -> stop()
                    else -> {}
                }
            }
        }
        try {
            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // On API 33+ the receiver must be exported so Play services can
            // reach it; the SEND permission limits senders to Play services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(
                    receiver,
                    filter,
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    Context.RECEIVER_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                activity.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
            }
            // Stored only after registration returns, so a registration failure leaves no receiver
            // to unregister.
            this.receiver = receiver
            // Replies true once Play services is listening for the SMS.
            SmsRetriever.getClient(activity).startSmsRetriever()
                .addOnSuccessListener { result.success(true) }
                .addOnFailureListener {
                    // Only retire OUR session: a stray startup failure must
                    // not kill a newer attempt's listener.
                    if (session == sessionId) stop()
                    result.success(false)
                }
        } catch (e: Exception) {
            stop()
            result.success(false)
        }
    }

    /** Stops listening; with an id, only if it names the current session. */
    fun stop(id: Int? = null) {
        // With session 7 current, stop(3) returns early, while stop(7) or stop() unregisters the
        // receiver and resets both fields.
        if (id != null && id != session) return
        val current = receiver
        if (current != null) activity.unregisterReceiver(current)
        receiver = null
        session = null
    }
}
