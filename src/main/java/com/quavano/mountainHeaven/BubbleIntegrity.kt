/*
 * Builds the values and fetches the tokens for Play Integrity Standard API requests tied to the
 * device key. keyId hashes the public key of the first certificate in the chain, and requestHash
 * hashes a tagged string holding the challenge and that key id. prepare records the target and
 * starts building a token provider. token either uses the cached provider or adds itself to a
 * waiting queue and calls start, whose completion runs the queued callers. provider, target,
 * preparing and waiting are only touched on the main thread.
 */
package com.quavano.mountainHeaven

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

/**
 * Play Integrity Standard API helpers: request hashes bound to the device key,
 * attestation chain checks and token retrieval.
 */
object BubbleIntegrity {
    // SHA-256 fingerprints of attestation roots that mark a software-backed
    // key chain.
    private val REJECTED_CHAIN_ROOTS = setOf("51d496ad4664190fbdaf1ad987278efa35d6fbf52e50a9c34ded8395477ede5c")

    /**
     * Created lazily, on the first prepare or token call.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var provider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    /**
     * Each prepare call replaces the previous target.
     */
    private var target: Pair<Context, Long>? = null
    private var preparing = false
    private val waiting = mutableListOf<() -> Unit>()

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
    /**
     * A 32-byte digest encodes to 43 characters with no padding.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Base64url SHA-256 of the scheme tag, the server challenge and the key id. */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun requestHash(challenge: String, keyId: String): String =
        base64Url(sha256(("bubble-pi-v1\n$challenge\n$keyId").toByteArray(Charsets.UTF_8)))

    /**
     * The first certificate is decoded with default Base64 flags; its DER public key is hashed. An
     * empty list makes first() throw.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, CertificateException::class)
    fun keyId(chain: List<String>): String {
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.decode(chain.first(), Base64.DEFAULT)))
        return base64Url(sha256(certificate.publicKey.encoded))
    }

    @JvmStatic
    fun isSoftwareRooted(chain: List<String>): Boolean = try {
        // Only the last certificate is checked, as lowercase hex of the SHA-256 of its DER bytes;
        // a one-certificate chain, or any decoding error, gives false.
        chain.size >= 2 && REJECTED_CHAIN_ROOTS.contains(
            sha256(Base64.decode(chain.last(), Base64.DEFAULT)).joinToString("") { "%02x".format(it) }
        )
    } catch (_: Exception) { false }

    /** Prepares and caches a Standard Integrity token provider for later token
     * requests. Never throws. */
    @JvmStatic
    fun prepare(context: Context, cloudProjectNumber: Long) {
        // The cached target holds the application context whenever one exists.
        val application = context.applicationContext ?: context
        try {
            main.post {
                // Shared Play Integrity state is only touched on the main thread.
                target = application to cloudProjectNumber
                start()
            }
        } catch (_: Throwable) {
        }
    }

    private fun start() {
        // With no target there is nothing to prepare, so waiters are released at once; each finds
        // no provider and completes with null.
        val (context, number) = target ?: return release()
        // An existing provider is reused, and only one preparation runs at a time.
        if (provider != null || preparing) return
        preparing = true
        try {
            IntegrityManagerFactory.createStandard(context)
                .prepareIntegrityToken(
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(number)
                        .build(),
                )
                .addOnCompleteListener { task ->
                    provider = if (task.isSuccessful) task.result else null
                    // preparing is cleared before waiters run, so a failed preparation can be
                    // retried by a later call.
                    preparing = false
                    release()
                }
        } catch (_: Throwable) {
            preparing = false
            release()
        }
    }

    private fun release() {
        // The queue is copied and cleared first, so it is not changed while being iterated.
        val pending = waiting.toList()
        waiting.clear()
        pending.forEach { it() }
    }

    /** Requests a token bound to [requestHash]. [done] gets the token, or null
     * on any failure or after [timeoutMs], exactly once; this never throws. */
    @JvmStatic
    fun token(requestHash: String, timeoutMs: Long, done: (String?) -> Unit) {
        val posted = try {
            main.post {
                // finished belongs to this one call and makes done fire at most once.
                var finished = false
                val complete: (String?) -> Unit = { value ->
                    if (!finished) {
                        finished = true
                        try { done(value) } catch (_: Throwable) {}
                    }
                }
                // This timeout is never removed; after a result it still fires but does nothing.
                main.postDelayed({ complete(null) }, timeoutMs)
                fun obtain() {
                    val current = provider
                    // A waiter released after its timeout, or released without a provider,
                    // completes with null.
                    if (finished || current == null) return complete(null)
                    try {
                        current.request(
                            StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                .setRequestHash(requestHash)
                                .build(),
                        ).addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                complete(task.result?.token())
                            } else {
                                // A rejected provider is discarded; a later call
                                // rebuilds it, but this attempt fails closed.
                                if (provider === current) provider = null
                                complete(null)
                            }
                        }
                    } catch (_: Throwable) {
                        complete(null)
                    }
                }
                if (provider != null) obtain() else {
                    // The queued obtain runs when the current or a new preparation completes.
                    waiting.add(::obtain)
                    start()
                }
            }
        } catch (_: Throwable) {
            false
        }
        // If posting fails or returns false, done runs directly on the caller's thread with null.
        if (!posted) try { done(null) } catch (_: Throwable) {}
    }
}
