/*
 * Plays Dart's side and the device's host parts for the tests and the start example: starts
 * MainActivity under Robolectric, sends channel calls through the engine's messenger, records the
 * calls sent to Dart, and delivers SMS broadcasts and activity results as Play services and the
 * user would.
 */
package com.quavano.mountainHeaven

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import device.AndroidKeyStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; code = errorCode }
    override fun notImplemented() { answered = true; code = "notImplemented" }
    override fun toString() = if (code != null) "error $code" else "success $value"
}

class Host {
    init { AndroidKeyStore.install() }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor
    /** Calls the platform sent to Dart, as "channel method arguments". */
    val toDart = mutableListOf<String>()
    private var sms: String? = null

    init { dart.dart = { channel, call -> toDart += "$channel ${call.method} ${call.arguments}" } }

    /** Sends a call as Dart does; waits up to [waitMs] for a reply while the looper and workers run. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null, waitMs: Long = 3_000): Reply {
        val reply = Reply()
        dart.dispatch(channel, MethodCall(method, args), reply)
        val end = System.currentTimeMillis() + waitMs
        do { idle(); if (!reply.answered) Thread.sleep(5) } while (!reply.answered && System.currentTimeMillis() < end)
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Play services' broadcasts for one SMS: the retrieved message, then the consent prompt. */
    fun sms(text: String) {
        sms = text
        fun retrieved() = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
        activity.sendBroadcast(retrieved().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text), SmsRetriever.SEND_PERMISSION)
        activity.sendBroadcast(retrieved().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent")), SmsRetriever.SEND_PERMISSION)
        idle()
    }

    /** The user answers the consent prompt; allowed, the SMS goes to the app. */
    fun consent(allow: Boolean) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms)
        shadowOf(activity).receiveResult(started.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        idle()
    }

    /** The user picks [number] on the hint sheet, or closes it with null. */
    fun hint(number: String?) {
        val request = shadowOf(activity).lastIntentSenderRequest
        val data = Intent().putExtra(SignInClient.EXTRA_PHONE_NUMBER, number)
        shadowOf(activity).callOnActivityResult(request.requestCode, if (number != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        idle()
    }

    fun destroy() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var host: Host

    @Before
    fun launch() { host = Host() }

    @After
    fun close() = host.destroy()
}
