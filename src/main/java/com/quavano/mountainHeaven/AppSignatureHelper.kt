/*
 * Works out the hash that Play services' SMS Retriever looks for in a verification SMS: for each
 * signing certificate, the SHA-256 of "<package name> <certificate>", cut to 9 bytes and Base64
 * encoded to 11 characters. It is logged, so that the server's SMS can carry it.
 */
package com.quavano.mountainHeaven

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import java.security.MessageDigest

class AppSignatureHelper(context: Context) {
    init {
        try {
            val packageName = context.packageName
            @Suppress("DEPRECATION")
            val signatures = context.packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
            for (signature in signatures) {
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest("$packageName ${signature.toCharsString()}".toByteArray(Charsets.UTF_8))
                val hash = Base64.encodeToString(digest.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP).take(11)
                Log.d(TAG, "pkg: $packageName -- hash: $hash")
            }
        } catch (error: Exception) {
            Log.e(TAG, "Unable to find the app's signatures", error)
        }
    }
}

private const val TAG = "AppSignatureHelper"
