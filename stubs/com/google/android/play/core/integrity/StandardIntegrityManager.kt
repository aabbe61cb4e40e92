/*
 * Stand-in for Play Integrity's Standard API, whose tokens come from the Play Store app and
 * Google's servers: the provider answers a token that carries the package, the cloud project and
 * the request hash as Base64url JSON, unsigned and unencrypted.
 */
package com.google.android.play.core.integrity

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object IntegrityManagerFactory {
    @JvmStatic
    fun createStandard(context: Context) = StandardIntegrityManager(context.packageName)
}

class StandardIntegrityManager(private val packageName: String) {
    /**
     * Answers at once and cannot fail, unlike Play Integrity, whose preparation runs in the
     * background and can fail.
     */
    fun prepareIntegrityToken(request: PrepareIntegrityTokenRequest): Task<StandardIntegrityTokenProvider> =
        Tasks.forResult(StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber))

    class PrepareIntegrityTokenRequest(val cloudProjectNumber: Long) {
        class Builder {
            private var number = 0L
            fun setCloudProjectNumber(number: Long) = apply { this.number = number }
            fun build() = PrepareIntegrityTokenRequest(number)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class StandardIntegrityTokenProvider(private val packageName: String, private val cloudProjectNumber: Long) {
        fun request(request: StandardIntegrityTokenRequest): Task<StandardIntegrityToken> {
            // The fields sit flat, unlike a decoded Play Integrity verdict, which keeps the
            // package and request hash under requestDetails.
            val payload = JSONObject()
                .put("packageName", packageName)
                .put("cloudProjectNumber", cloudProjectNumber)
                .put("requestHash", request.requestHash)
            return Tasks.forResult(
                StandardIntegrityToken(
                    Base64.encodeToString(
                        payload.toString().toByteArray(),
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                    ),
                ),
            )
        }
    }

    class StandardIntegrityTokenRequest(val requestHash: String?) {
        class Builder {
            private var hash: String? = null
            fun setRequestHash(hash: String) = apply { this.hash = hash }
            fun build() = StandardIntegrityTokenRequest(hash)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class StandardIntegrityToken(private val token: String) {
        fun token() = token
    }
}
