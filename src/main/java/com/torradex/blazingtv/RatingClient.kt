package com.torradex.blazingtv

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Rating gate: looks up a title's classification tier from the rating service
 * and hides titles the active profile's cap does not allow.
 *
 * Each per-title tier is memoized, including titles that could not be rated,
 * so repeated lookups for the same title do not hit the network again.
 */
object RatingClient {
    private const val BROWSE_LOOKUPS = 6
    private const val TAG = "BlazingRating"
    private const val UA = "BlazingTV/1.0 (Fire TV)"

    private val cache = HashMap<String, String?>()   // "kind:id" → tier | null

    private fun base(): String = "https://ratings.example".trimEnd('/')

    /** Classification tier, or null if unknown. */
    fun tierFor(type: String, id: String): String? {
        if (id.isBlank()) return null
        // An id containing ":" counts as a series, so "tt1:2:5" looks up "series:tt1" and every
        // episode shares one lookup.
        val kind = if (type == "series" || type == "episode" || ":" in id) "series" else "movie"
        val imdb = id.substringBefore(':')
        val key = "$kind:$imdb"
        // The lock is not held during the network call, so a slow lookup does not block cache
        // reads for other titles.
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }
        val res = get("${base()}/rating/$kind/${URLEncoder.encode(imdb, "UTF-8")}")
        var tier: String? = null
        if (res != null) {
            try {
                val t = JSONObject(res).optString("tier")
                // A literal "null" string is treated the same as a missing tier.
                if (t.isNotBlank() && t != "null") tier = t
            } catch (e: Exception) { Log.w(TAG, "bad rating payload: ${e.message}") }
        }
        // Failed and unrated lookups are cached as null too, so they are not retried while the
        // process lives.
        synchronized(cache) { cache[key] = tier }
        return tier
    }

    /**
     * Filter cards that rate above the cap. Only applied for the "general"
     * cap; any other cap, or an empty list, is returned unchanged.
     *
     * Ratings are fetched concurrently, with at most [BROWSE_LOOKUPS] lookups
     * in flight at once.
     */
    suspend fun visibleTo(cap: String?, metas: List<AddonClient.Meta>): List<AddonClient.Meta> {
        if (cap != ProfileClient.KIDS_CAP || metas.isEmpty()) return metas
        val gate = Semaphore(BROWSE_LOOKUPS)
        return coroutineScope {
            metas.map { m ->
                async(Dispatchers.IO) {
                    // Every card is launched at once; the semaphore limits how many look up together.
                    val tier = gate.withPermit { tierFor(m.type, m.id) }
                    // An unrated title is checked as an empty tier.
                    if (ProfileClient.ratingAllowed(cap, tier.orEmpty())) m else null
                }
            }.awaitAll().filterNotNull()
        }
    }

    private fun get(urlStr: String): String? = try {
        val c = URL(urlStr).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.setRequestProperty("User-Agent", UA)
        c.connectTimeout = 8000; c.readTimeout = 10000
        // Any non-2xx status counts as no result, which is then cached as unrated.
        if (c.responseCode !in 200..299) { c.disconnect(); null }
        else c.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) { Log.w(TAG, "rating lookup failed: ${e.message}"); null }
}
