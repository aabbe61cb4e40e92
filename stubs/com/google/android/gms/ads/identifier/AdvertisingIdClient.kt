/*
 * Stand-in for Play services' advertising ID, which needs the Play services app: a random ID made
 * once and kept in the app's preferences, as a device keeps one for its user.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE)
        val id = preferences.getString("id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
        return Info(id)
    }
}
