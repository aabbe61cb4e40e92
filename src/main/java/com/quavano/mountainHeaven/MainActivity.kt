/*
 * Exposes native Android services to the Flutter side over six method channels registered in
 * configureFlutterEngine: device key and Play Integrity calls, signup SMS retrieval, phone-number
 * hint with SMS User Consent and SIM country, and three offerwall or monetization providers.
 * Device-key work is queued on a single background executor and answered on the UI thread. The
 * other channels reply directly from their handlers or from provider callbacks. The phone-hint
 * flow keeps one pending Dart reply in a field until onActivityResult or a failure answers it.
 * onPause and onResume are forwarded to the monetization controller, and onDestroy stops the SMS
 * flows, answers any waiting hint and disposes the providers.
 */
package com.quavano.mountainHeaven

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {

    /**
     * Held for the activity's lifetime because onPause, onResume and onDestroy must reach the same
     * instance that the channel uses.
     */
    private val monetize = MonetizeController()
    private val adPopcorn = AdPopcornController()
    /**
     * Built with this activity when the field is initialized. The consent channel starts and stops
     * it, and onActivityResult offers it every result that is not the phone hint.
     */
    private val smsConsent = SmsConsent(this)
    /**
     * Dart reply of the hint sheet that is still waiting for an answer. At most one is held, and
     * finishPhoneHint clears it before replying.
     */
    private var phoneHint: MethodChannel.Result? = null

    /**
     * One worker for the device-key and Play Integrity calls, so they stay
     * off the platform thread and run strictly in order.
     */
    private val deviceKeyExecutor = Executors.newSingleThreadExecutor()

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)

        // Device key and Play Integrity calls. Every call runs on
        // deviceKeyExecutor; direct replies are posted back to the platform
        // thread.
        MethodChannel(engine.dartExecutor.binaryMessenger, "bubble/device_integrity")
            .setMethodCallHandler { call, result ->
                deviceKeyExecutor.execute {
                    // Exceptions from reading arguments and from the calls themselves both land in
                    // the catch below, so a failure becomes an error reply instead of escaping the
                    // worker thread.
                    try {
                        // A missing challenge becomes the empty string, and that is what create,
                        // sign and the integrity request receive.
                        val challenge = call.argument<String>("challenge").orEmpty()
                        val value: Any? = when (call.method) {
                            "create" -> BubbleDeviceKey.create(challenge)
                            "hasKey" -> BubbleDeviceKey.hasKey()
                            "sign" -> BubbleDeviceKey.sign(challenge)
                            "reset" -> {
                                BubbleDeviceKey.reset()
                                null
                            }
                            "integrityToken" -> {
                                // Without a software-rooted chain no token is
                                // requested and Dart gets null.
                                val chain = call.argument<List<String>>("chain").orEmpty()
                                // A chain that is not software-rooted yields null, which falls
                                // through to the shared success reply.
                                if (!BubbleIntegrity.isSoftwareRooted(chain)) {
                                    null
                                } else {
                                    val hash = BubbleIntegrity.requestHash(
                                        challenge,
                                        BubbleIntegrity.keyId(chain),
                                    )
                                    // This branch replies from the token callback instead of the
                                    // shared reply, so the block returns right after starting the
                                    // request.
                                    BubbleIntegrity.token(hash, 3_000L) { token ->
                                        result.success(token)
                                    }
                                    // Skips the shared success reply, which would otherwise answer
                                    // the same Result a second time.
                                    return@execute
                                }
                            }
                            "androidId" ->
                                Settings.Secure.getString(
                                    contentResolver,
                                    Settings.Secure.ANDROID_ID,
                                )
                            "prepareIntegrity" -> {
                                BubbleIntegrity.prepare(applicationContext, PLAY_INTEGRITY_PROJECT)
                                null
                            }
                            else -> {
                                // Unknown methods reply notImplemented and return early for the
                                // same reason.
                                runOnUiThread { result.notImplemented() }
                                return@execute
                            }
                        }
                        // Values from every other branch are answered here on the UI thread,
                        // including the nulls from reset and prepareIntegrity.
                        runOnUiThread { result.success(value) }
                    } catch (error: Exception) {
                        // Only BubbleDeviceKey.Failure codes cross the channel
                        // as their own codes; everything else is one generic
                        // failure.
                        val code = (error as? BubbleDeviceKey.Failure)?.code
                            ?: "device_integrity_unavailable"
                        // Replies with the specific or generic code, a fixed user-facing message
                        // and no details.
                        runOnUiThread {
                            result.error(code, "기기 인증을 완료하지 못했습니다.", null)
                        }
                    }
                }
            }

        // SMS Retriever for the phone-verification signup sheet. It forwards
        // the retrieved message back to Dart. Every call carries a session id
        // so the asynchronous flows cannot cross between verification attempts.
        val signupChannel = MethodChannel(engine.dartExecutor.binaryMessenger, "ptalk/signup_sms")
        // Also held in signupSms so onDestroy can stop it. If the engine is never configured, that
        // field stays null and onDestroy skips it.
        val sms = SignupSmsRetriever(this, signupChannel)
        signupSms = sms
        signupChannel
            .setMethodCallHandler { call, result ->
                val session = call.argument<Int>("session")
                when (call.method) {
                    "start" -> {
                        if (session == null) result.error("INVALID_SESSION", null, null)
                        else sms.start(session, result)
                    }
                    "stop" -> {
                        // With a null session, stop releases whatever session is current. With an
                        // id it stops only if that id is still current: stop(4) while session 5
                        // runs does nothing, yet the call still replies success.
                        sms.stop(session)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        // Phone-number hint, SMS User Consent and the SIM's ISO country.
        // The hint sheet returns only the number the user picks.
        MethodChannel(engine.dartExecutor.binaryMessenger, "bubble/sms_consent")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "phoneHint" -> startPhoneHint(result)
                    "stop" -> {
                        // Acknowledged as soon as stop returns.
                        smsConsent.stop()
                        result.success(null)
                    }
                    "start" -> {
                        // Optional sender filter.
                        smsConsent.start(result, call.argument<String>("sender"))
                    }
                    "simCountry" -> {
                        // The as? cast gives null if the service is unavailable. In that case, or
                        // when the ISO code is null, Dart receives an empty string.
                        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                        result.success(tm?.simCountryIso ?: "")
                    }
                    else -> result.notImplemented()
                }
            }

        // Tapjoy offerwall.
        MethodChannel(engine.dartExecutor.binaryMessenger, "ptalk/tapjoy")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "open" -> TapjoyController.open(
                        this,
                        call.argument<String>("userId").orEmpty(),
                    ) { error ->
                        if (error == null) {
                            result.success(null)
                        } else {
                            // A non-null error string from TapjoyController is passed through as
                            // the error code, together with a fixed user-facing message.
                            result.error(
                                error,
                                "무료충전소2에 연결하지 못했습니다. 잠시 후 다시 시도해주세요.",
                                null,
                            )
                        }
                    }
                    "cancel" -> {
                        // Cancel is acknowledged at once with null; a missing userId arrives at
                        // the controller as an empty string.
                        TapjoyController.cancel(call.argument<String>("userId").orEmpty())
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        // One channel for every monetization provider; MonetizeController
        // routes by provider id.
        MethodChannel(engine.dartExecutor.binaryMessenger, "ptalk/monetize")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "show" -> monetize.show(
                        this,
                        call.argument<String>("provider").orEmpty(),
                        call.argument<String>("userId").orEmpty(),
                    ) { error ->
                        result.success(error)
                    }
                    else -> result.notImplemented()
                }
            }

        // AdPopcorn offerwall.
        MethodChannel(engine.dartExecutor.binaryMessenger, "ptalk/adpopcorn")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "open" -> adPopcorn.open(
                        this,
                        call.argument<String>("userId").orEmpty(),
                    ) { error ->
                        if (error == null) {
                            result.success(null)
                        } else {
                            // As with Tapjoy, the controller's error string becomes the reply's
                            // error code.
                            result.error(
                                error,
                                "충전소를 열지 못했습니다. 잠시 후 다시 시도해주세요.",
                                null,
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /** Signup SMS retrieval session owner (started in configureFlutterEngine). */
    private var signupSms: SignupSmsRetriever? = null

    /**
     * Asks Play services for the phone-number hint intent and launches it. The answer arrives
     * through onActivityResult, or as null on any failure along the way.
     */
    private fun startPhoneHint(result: MethodChannel.Result) {
        // Answers an earlier unanswered hint request with null first, so replacing it never leaves
        // that Dart call waiting.
        finishPhoneHint(null)
        phoneHint = result
        Identity.getSignInClient(this)
            .getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest.builder().build())
            .addOnSuccessListener { intent ->
                try {
                    // Using PHONE_HINT as the request code is what lets onActivityResult route the
                    // sheet's result back here.
                    @Suppress("DEPRECATION")
                    startIntentSenderForResult(
                        intent.intentSender, PHONE_HINT, null, 0, 0, 0,
                    )
                } catch (_: Exception) {
                    // If the sender cannot be started, the pending reply gets null instead of
                    // hanging.
                    finishPhoneHint(null)
                }
            }
            .addOnFailureListener { finishPhoneHint(null) }
    }

    /**
     * The field is cleared before replying, so later calls, including the one from onDestroy, find
     * nothing and return. A Result is therefore never answered twice.
     */
    private fun finishPhoneHint(number: String?) {
        val pending = phoneHint ?: return
        phoneHint = null
        pending.success(number)
    }

    @Deprecated("Activity results of the hint and the consent prompt")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The hint result is consumed here and is never passed on to the consent flow or the
        // superclass.
        if (requestCode == PHONE_HINT) {
            val number = if (resultCode == Activity.RESULT_OK) {
                // A cancelled sheet and an intent the client cannot parse both give null, so Dart
                // sees null rather than an error.
                runCatching {
                    Identity.getSignInClient(this).getPhoneNumberFromIntent(data)
                }.getOrNull()
            } else {
                null
            }
            finishPhoneHint(number)
            return
        }
        // The consent flow reports whether it handled the request code; only results it did not
        // handle reach FlutterActivity.
        if (!smsConsent.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Pause reaches the controller before the superclass runs, mirroring onResume, which calls it
     * after.
     */
    override fun onPause() {
        monetize.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        monetize.onResume()
    }

    /**
     * All teardown happens here. The executor stops taking new work, both SMS flows are stopped, a
     * waiting hint reply gets null, and each provider controller is disposed before the superclass
     * runs.
     */
    override fun onDestroy() {
        deviceKeyExecutor.shutdown()
        signupSms?.stop()
        smsConsent.stop()
        finishPhoneHint(null)
        TapjoyController.dispose(this)
        monetize.dispose()
        adPopcorn.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Constructed with this activity once super.onCreate has run; the instance is not stored.
        AppSignatureHelper(this)
    }
}

/** Request code of the phone-number hint sheet. */
private const val PHONE_HINT = 23566

/** Play Integrity cloud project number. */
private const val PLAY_INTEGRITY_PROJECT = 103920576953L
