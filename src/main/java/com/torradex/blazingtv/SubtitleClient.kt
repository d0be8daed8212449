package com.torradex.blazingtv

import android.util.Log
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Fetches subtitle tracks for a title from the backend's `/subtitles/<type>/<id>`
 * route, which returns `{lang, label, url}` entries; relative urls are
 * resolved against the base url.
 *
 * A one-shot blocking call: if it fails or finds nothing, an empty list
 * is returned.
 *
 * MUST be called from a background thread (not the main thread).
 */
object SubtitleClient {

    private const val TAG = "BlazingSubs"
    private const val UA = "BlazingTV/1.0 (Fire TV)"

    private fun base(): String = "".trimEnd(*CharArray(0))

    data class Track(val lang: String, val label: String, val url: String)

    /**
     * [type]: "series" or "episode" use the series route, anything else the
     * movie route. [id]: the content id; ids containing ':' also use the
     * series route.
     */
    @Throws(UnsupportedEncodingException::class)
    fun forTitle(type: String, id: String): List<Track> {
        if (id.isBlank()) return emptyList()
        // "series", "episode" and ids with a colon use the series route.
        val t = if (type == "series" || type == "episode" || id.contains(':')) "series" else "movie"
        val url = "${base()}/subtitles/$t/" + URLEncoder.encode(id, "UTF-8")
        val body = get(url) ?: return emptyList()
        return try {
            val subs = JSONObject(body).optJSONArray("subtitles") ?: return emptyList()
            val out = ArrayList<Track>()
            for (i in 0 until subs.length()) {
                val s = subs.optJSONObject(i) ?: continue
                val href = s.optString("url")
                if (href.isBlank()) continue
                val full = if (href.startsWith("http")) href else base() + href
                out.add(Track(
                    lang = s.optString("lang"),
                    label = s.optString("label").ifBlank { s.optString("lang") },
                    url = full
                ))
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "bad subtitle payload: ${e.message}")
            emptyList()
        }
    }

    private fun get(urlStr: String): String? {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", UA)
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            val code = conn.responseCode
            if (code !in 200..299) { conn.disconnect(); return null }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "subtitle lookup failed: ${e.message}")
            null
        }
    }
}
