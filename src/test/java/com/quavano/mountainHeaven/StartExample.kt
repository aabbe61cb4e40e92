/*
 * The start example: plays Dart's side against MainActivity under Robolectric. Each line of the
 * file named by -Dcalls is either a call, "CHANNEL METHOD [JSON arguments]", whose reply is
 * printed, or a host step: "@sms TEXT", "@consent allow|deny", "@hint [NUMBER]", "@close
 * watched|skipped" (the user leaves the ad or offerwall on screen), "@wait MS", "@destroy".
 * Calls that the platform sends to Dart are printed as they come.
 */
package com.quavano.mountainHeaven

import com.google.android.gms.ads.rewarded.RewardedAd
import com.igaworks.ssp.part.video.AdPopcornSSPRewardVideoAd
import com.tapjoy.TJPlacement
import com.unity3d.ads.UnityAds
import java.io.File
import kr.mafin.naswallkit.NasWall
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test

class StartExample : HostTest() {
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        val pending = mutableListOf<Pair<String, Reply>>()
        var printed = 0
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }) {
            val (head, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "@sms" -> host.sms(rest)
                "@consent" -> host.consent(rest == "allow")
                "@hint" -> host.hint(rest.ifBlank { null })
                "@close" -> {
                    val watched = rest == "watched"
                    RewardedAd.showing?.close(watched)
                    AdPopcornSSPRewardVideoAd.showing?.close(watched)
                    UnityAds.close(watched)
                    TJPlacement.showing?.close()
                    NasWall.close()
                    host.later(300)
                }
                "@wait" -> host.later(rest.toLong())
                "@destroy" -> host.destroy()
                else -> {
                    val (method, json) = rest.split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
                    pending += "$head $method" to host.call(head, method, json?.let { plain(JSONObject(it)) as Map<String, Any?> })
                }
            }
            host.toDart.drop(printed).forEach { println("to Dart: $it") }
            printed = host.toDart.size
            pending.filter { it.second.answered }.forEach { println("${it.first} -> ${it.second}") }
            pending.removeAll { it.second.answered }
        }
        pending.forEach { println("${it.first} -> no reply") }
    }
}
