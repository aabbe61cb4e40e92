/*
 * Creates, uses, checks and deletes one EC P-256 signing key under a fixed alias in the Android
 * Keystore. create generates the key with the server challenge as its attestation challenge and
 * returns the certificate chain, and sign produces a SHA256withECDSA signature over a challenge.
 * Every public method is synchronized on the object, requires API 24 or later, and turns any
 * exception into a Failure with a stable code, while a Failure raised inside passes through
 * unchanged. create refuses when the alias already exists, so reset must run before enrolling
 * again.
 */
package com.quavano.mountainHeaven

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Manages the app's hardware-backed, attested EC signing key in the Android
 * Keystore.
 */
object BubbleDeviceKey {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "bubble_device_integrity_v1"

    /**
     * code is meant for program checks; message is human-readable text passed to Exception.
     */
    class Failure(val code: String, message: String, cause: Throwable? = null) : Exception(message, cause)

    @JvmStatic
    @Synchronized
    fun create(challenge: String): List<String> {
        requireSupported()
        val challengeBytes = challengeBytes(challenge)
        val keyStore = keyStore()
        val exists = try {
            keyStore.containsAlias(ALIAS)
        } catch (cause: Exception) {
            throw Failure("device_key_storage_failed", "Unable to read the device key.", cause)
        }
        /**
         * An existing key is never overwritten; the caller must reset it first.
         */
        if (exists) {
            throw Failure(
                "device_key_exists",
                "A device key already exists; reset only an unregistered key before retrying enrollment.",
            )
        }

        try {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challengeBytes)
                .build()
            generator.initialize(spec)
            val privateKey = generator.generateKeyPair().private
            // A key outside secure hardware is rejected, and the catch below then deletes it.
            requireHardware(privateKey)
            val chain = keyStore.getCertificateChain(ALIAS)
            // A chain with fewer than two certificates has no issuer above the key's own
            // certificate, so attestation is treated as unavailable.
            if (chain == null || chain.size < 2) {
                throw Failure("device_integrity_unsupported", "Hardware key attestation is unavailable on this device.")
            }
            // Certificates are returned in keystore order as standard Base64 without line breaks;
            // BubbleIntegrity.keyId reads the first entry.
            return chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
        } catch (cause: Exception) {
            // Any failure, including the hardware and chain checks, deletes the new entry so a
            // retry does not hit device_key_exists.
            val failure = cause as? Failure
                ?: Failure("device_key_create_failed", "Unable to create the device key.", cause)
            try {
                keyStore.deleteEntry(ALIAS)
            } catch (cleanupFailure: Exception) {
                // A cleanup error is attached as suppressed, and the original failure is still the
                // one thrown.
                failure.addSuppressed(cleanupFailure)
            }
            throw failure
        }
    }

    @JvmStatic
    @Synchronized
    fun sign(challenge: String): String {
        requireSupported()
        val challengeBytes = challengeBytes(challenge)
        try {
            // A missing alias yields null here, which becomes device_key_missing rather than a
            // generic signing failure.
            val privateKey = keyStore().getKey(ALIAS, null) as? PrivateKey
                ?: throw Failure("device_key_missing", "The device key is missing; enroll this installation before signing.")
            requireHardware(privateKey)
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(privateKey)
            signature.update(challengeBytes)
            // The signature uses URL-safe Base64 without padding, unlike the chain encoding in
            // create.
            return Base64.encodeToString(signature.sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (cause: Exception) {
            throw (cause as? Failure)
                ?: Failure("device_key_sign_failed", "Unable to sign with the device key.", cause)
        }
    }

    @JvmStatic
    @Synchronized
    fun hasKey(): Boolean {
        requireSupported()
        return try {
            // True only when the entry holds a private key; an absent alias gives false.
            keyStore().getKey(ALIAS, null) is PrivateKey
        } catch (cause: Exception) {
            throw (cause as? Failure)
                ?: Failure("device_key_storage_failed", "Unable to read the device key.", cause)
        }
    }

    @JvmStatic
    @Synchronized
    fun reset() {
        requireSupported()
        try {
            keyStore().deleteEntry(ALIAS)
        } catch (cause: Exception) {
            throw (cause as? Failure)
                ?: Failure("device_key_reset_failed", "Unable to reset the device key.", cause)
        }
    }

    private fun requireSupported() {
        // VERSION_CODES.N is API level 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw Failure("device_integrity_unsupported", "Device key attestation requires Android 7.0 or later.")
        }
    }

    private fun challengeBytes(challenge: String): ByteArray {
        // Rejecting characters above 0x7F makes the UTF-8 encoding one byte per character, so a
        // 128-character challenge gives exactly 128 bytes; an empty string is rejected.
        if (challenge.isEmpty() || challenge.length > 128 || challenge.any { it > '\u007f' }) {
            throw Failure(
                "device_key_invalid_challenge",
                "The server challenge must contain 1 to 128 ASCII bytes.",
            )
        }
        return challenge.toByteArray(Charsets.UTF_8)
    }

    private fun keyStore(): KeyStore = try {
        // load(null) must run before the keystore can be queried.
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    } catch (cause: Exception) {
        throw Failure("device_key_storage_failed", "Android Keystore is unavailable.", cause)
    }

    private fun requireHardware(privateKey: PrivateKey) {
        // Querying KeyInfo through the Keystore's own KeyFactory reports where the key material
        // lives.
        val info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            .getKeySpec(privateKey, KeyInfo::class.java)
        if (!info.isInsideSecureHardware) {
            throw Failure("device_integrity_unsupported", "A hardware-backed device key is unavailable on this device.")
        }
    }
}
