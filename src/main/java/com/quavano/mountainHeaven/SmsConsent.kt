/*
 * SMS User Consent for the phone-verification sheet. start holds the Dart reply, registers a
 * receiver for Play services' SMS retrieval broadcast and starts the consent listener. A retrieved
 * SMS arrives as a consent intent, which is launched for result, and the user's answer comes back
 * through onActivityResult. Every ending path (the answer, a timeout, a failed start, stop or a
 * newer start) goes through finish, which unregisters the receiver and answers the held reply once.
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

/** Reads one verification SMS with the user's consent and replies its text, or null. */
class SmsConsent(private val activity: Activity) {

    private var receiver: BroadcastReceiver? = null
    /** Dart reply of the running consent flow, answered by finish. */
    private var pending: MethodChannel.Result? = null

    fun start(result: MethodChannel.Result, sender: String?) {
        // A newer start replaces the running one, whose Dart call gets null, as with the hint.
        stop()
        pending = result
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (this@SmsConsent.receiver != this) return
                @Suppress("DEPRECATION")
                val extras = intent.extras ?: return
                @Suppress("DEPRECATION")
                when ((extras.get(SmsRetriever.EXTRA_STATUS) as? Status)?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Broadcasts without a consent intent belong to the SMS Retriever flow.
                        val consent = extras.get(SmsRetriever.EXTRA_CONSENT_INTENT) as? Intent ?: return
                        try {
                            activity.startActivityForResult(consent, SMS_CONSENT)
                        } catch (_: Exception) {
                            finish(null)
                        }
                    }
                    CommonStatusCodes.TIMEOUT -> finish(null)
                    else -> {}
                }
            }
        }
        try {
            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                activity.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
            }
            this.receiver = receiver
            // With a sender, only SMS from that number are offered to the user.
            SmsRetriever.getClient(activity).startSmsUserConsent(sender)
                .addOnFailureListener { if (pending === result) finish(null) }
        } catch (_: Exception) {
            finish(null)
        }
    }

    /** True when the result is the consent prompt's; replies the SMS the user let through. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != SMS_CONSENT) return false
        finish(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) else null)
        return true
    }

    /** Stops listening; a waiting reply gets null. */
    fun stop() = finish(null)

    private fun finish(message: String?) {
        receiver?.let(activity::unregisterReceiver)
        receiver = null
        val result = pending ?: return
        pending = null
        result.success(message)
    }
}

/** Request code of the consent prompt. */
private const val SMS_CONSENT = 23567
