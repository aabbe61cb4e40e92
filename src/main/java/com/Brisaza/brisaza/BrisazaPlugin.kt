/*
 * Bridges a Flutter method channel named "brisaza" to Android device-ID lookups and to two ad
 * libraries. ID requests are answered directly or from a background thread whose answer is posted
 * back to the main thread. Opening the offer wall allows one request at a time: open stores the
 * Flutter result in pending, takes a generation token and arms a 30-second timeout. Library
 * callbacks hop to the main thread and check the token through current. Every ending path (fail,
 * or the second openPopupOfferWall callback) clears the timeout, nulls pending and bumps
 * generation, so each stored result is answered at most once.
 */
package com.Brisaza.brisaza

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.nextapps.brisaza.BrisaZa
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kr.mafin.naswallkit.NasWall

class BrisazaPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private var channel: MethodChannel? = null
  private var context: Context? = null
  private var activity: Activity? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * Runs the blocking advertising-ID lookup on a single thread, off the thread that made the call;
   * shut down when the plugin is detached from its engine.
   */
  private val background: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Result of the one open request in progress; while it is non-null, a second NasWallRun call
   * gets NAS_BUSY.
   */
  private var pending: MethodChannel.Result? = null
  private var timeout: Runnable? = null
  // Incremented whenever a request ends, so stale callbacks can tell they no longer apply
  private var generation = 0

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "brisaza").also { it.setMethodCallHandler(this) }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "getAndroidId" -> {
        try {
          // A null context is turned into an exception so that the catch below answers
          // UNAVAILABLE.
          result.success(Settings.Secure.getString((context ?: throw IllegalStateException()).contentResolver, Settings.Secure.ANDROID_ID))
        } catch (_: Exception) {
          result.error("UNAVAILABLE", "기기 정보를 확인할 수 없습니다.", null)
        }
      }
      "getAdvertisingId" -> {
        val appContext = context
        if (appContext == null) {
          result.error("UNAVAILABLE", "기기 정보를 확인할 수 없습니다.", null)
        } else {
          // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on the
          // executor and the answer is posted back to main.
          background.execute {
            try {
              val id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).id
              main.post { result.success(id) }
            } catch (_: Exception) {
              main.post { result.error("UNAVAILABLE", "광고 ID를 확인할 수 없습니다.", null) }
            }
          }
        }
      }
      "InitNASWall" -> result.success(null)
      "NasWallRun" -> open(call.argument("id"), result)
      "startBrisaZa" -> {
        val host = activity
        val adId = call.argument<String>("adId")
        if (host == null || adId.isNullOrBlank()) {
          result.error("UNAVAILABLE", "광고 정보를 확인할 수 없습니다.", null)
        } else {
          try {
            BrisaZa.run(host, adId)
            result.success(null)
          } catch (_: Exception) {
            result.error("UNAVAILABLE", "광고 정보를 확인할 수 없습니다.", null)
          }
        }
      }
      else -> result.notImplemented()
    }
  }

  private fun open(uid: String?, result: MethodChannel.Result) {
    if (pending != null) return result.error("NAS_BUSY", "충전소를 여는 중입니다.", null)
    val host = activity
    if (host == null || host.isFinishing || host.isDestroyed) return result.error("NAS_NO_ACTIVITY", "앱 화면에서 다시 시도해주세요.", null)
    // The user id must be non-blank, at most 256 characters and free of control characters; a
    // 300-character id, for example, fails with NAS_NO_ACCOUNT.
    if (uid.isNullOrBlank() || uid.length > 256 || uid.any(Char::isISOControl)) return result.error("NAS_NO_ACCOUNT", "로그인 상태를 확인한 뒤 다시 시도해주세요.", null)

    // Read from the manifest meta-data naswall_app_key. If the key is missing or the lookup
    // throws, it stays empty, fails the 32-letter-or-digit check and reports NAS_NOT_CONFIGURED.
    var appKey = ""
    try {
      val app = host.packageManager.getApplicationInfo(host.packageName, PackageManager.GET_META_DATA)
      appKey = app.metaData?.getString("naswall_app_key") ?: ""
    } catch (_: Exception) {}
    if (!appKey.matches(Regex("[A-Za-z0-9]{32}"))) {
      return result.error("NAS_NOT_CONFIGURED", "충전소 설정을 확인할 수 없습니다.", null)
    }

    pending = result
    // Any later fail or finish bumps generation, so callbacks and a timeout holding an older token
    // do nothing.
    val token = ++generation
    // Fires only while its own request is current, for example token 3 while generation is still
    // 3.
    val limit = Runnable { if (token == generation) fail("NAS_TIMEOUT", "충전소 연결이 지연되고 있습니다.") }
    timeout = limit
    main.postDelayed(limit, 30_000)

    try {
      NasWall.initializeDeveloperServer(host, appKey, uid, false, false) { error ->
        main.post {
          // Drops callbacks from a request that has ended; if the activity changed or is
          // finishing, current fails the request itself.
          if (!current(token, host)) return@post
          if (error != null) fail("NAS_INIT_${error.code}", "충전소에 연결하지 못했습니다.")
          else show(host, token)
        }
      }
    } catch (_: Exception) {
      fail("NAS_INIT", "충전소를 준비하지 못했습니다.")
    } catch (_: LinkageError) {
      fail("NAS_UNSUPPORTED", "이 기기에서는 충전소를 실행할 수 없습니다.")
    }
  }

  /**
   * Returns true only when the token matches a pending request and the same activity is still
   * usable; otherwise it ends the request as NAS_CANCELLED, so callers just return on false.
   */
  private fun current(token: Int, host: Activity): Boolean {
    if (token != generation || pending == null) return false
    if (activity === host && !host.isFinishing && !host.isDestroyed) return true
    fail("NAS_CANCELLED", "충전소 연결이 종료되었습니다.")
    return false
  }

  private fun show(host: Activity, token: Int) {
    try {
      // A successful first callback only disarms the timeout and leaves pending set; the request
      // stays open until the second callback answers success.
      NasWall.openPopupOfferWall(host, { error ->
        main.post { if (current(token, host)) { if (error != null) fail("NAS_OPEN_${error.code}", "충전소를 열지 못했습니다.") else clearTimeout() } }
      }, {
        // Does what fail does, but without an error: it clears the timeout, takes pending, bumps
        // generation and answers null.
        main.post { if (token == generation && pending != null) { clearTimeout(); val result = pending; pending = null; generation++; result?.success(null) } }
      })
    } catch (_: Exception) {
      fail("NAS_OPEN", "충전소를 열지 못했습니다.")
    } catch (_: LinkageError) {
      fail("NAS_UNSUPPORTED", "이 기기에서는 충전소를 실행할 수 없습니다.")
    }
  }

  private fun clearTimeout() {
    timeout?.let(main::removeCallbacks)
    timeout = null
  }

  /**
   * With nothing pending, it only clears the timeout and bumps generation, so the detach paths can
   * call it unconditionally.
   */
  private fun fail(code: String, message: String) {
    clearTimeout()
    val result = pending
    pending = null
    generation++
    if (result != null) {
      Log.w("BubbleNasWall", code)
      result.error(code, message, null)
    }
  }

  private fun detachActivity() {
    // Cancels any open request before the activity is dropped, because current would reject its
    // callbacks anyway.
    fail("NAS_CANCELLED", "충전소 연결이 종료되었습니다.")
    activity = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activity = binding.activity }
  /**
   * A configuration change detaches as well, so a rotation during an open ends that request as
   * NAS_CANCELLED.
   */
  override fun onDetachedFromActivityForConfigChanges() = detachActivity()
  override fun onDetachedFromActivity() = detachActivity()
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    detachActivity()
    channel?.setMethodCallHandler(null)
    channel = null
    context = null
    background.shutdown()
  }
}
