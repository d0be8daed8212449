/*
 * Fetches live TV data (groups, paged channels, stream URLs, guide schedules and now-playing
 * programmes) through ProfileClient.deviceRequest, turns the JSON replies into immutable data
 * classes, and posts new playlist sources. Every read goes through deviceText, so a non-2xx reply
 * becomes an empty list, page or map for the caller. Guide and now-playing calls split channel ids
 * into batches of MAX_CHANNELS_PER_QUERY and merge the replies into one map. All programme entries
 * pass through programme(), which uses parseIso to store epoch millis next to the raw timestamp
 * strings, while iso formats outgoing times in UTC.
 */
package com.torradex.blazingtv

import android.content.Context
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Client for the live TV API, using this device's own capability token
 * (ProfileClient.deviceRequest).
 */
object LiveClient {
    data class LiveGroup(val id: String, val name: String, val count: Int)
    data class LiveChannel(
        val id: String,
        val name: String,
        val logo: String?,
        val group: String?,
        val country: String?,
        val categories: List<String>,
        val streamCount: Int,
        val hasGuide: Boolean
    )
    data class LiveStream(
        val url: String,
        val quality: String?,
        val label: String?,
        val format: String?,
        val referrer: String?,
        val userAgent: String?
    )
    data class Programme(
        val start: String,
        val stop: String,
        val title: String,
        val desc: String?,
        val category: String?,
        val icon: String?,
        val episodeNum: String?,
        /** Elapsed fraction as reported by the server, or null when absent. */
        val progress: Double? = null,
        /** [start]/[stop] parsed to epoch millis (0 when unparseable). */
        val startMs: Long = 0L,
        val stopMs: Long = 0L
    )
    data class ChannelPage(val total: Int, val channels: List<LiveChannel>)

    /** Channel ids sent per guide / now-playing request. */
    const val MAX_CHANNELS_PER_QUERY = 100

    /**
     * Returns the body only for 2xx statuses; any other code gives null, and each caller turns
     * that null into an empty result.
     */
    private fun deviceText(ctx: Context, path: String): String? {
        val (code, body) = ProfileClient.deviceRequest(ctx, "GET", path)
        return if (code in 200..299) body else null
    }

    fun groups(ctx: Context): List<LiveGroup> {
        val text = deviceText(ctx, "/live/groups") ?: return emptyList()
        val obj = JSONObject(text)
        val arr = obj.optJSONArray("groups") ?: return emptyList()
        val out = mutableListOf<LiveGroup>()
        for (i in 0 until arr.length()) {
            val g = arr.getJSONObject(i)
            // optString gives "" for a missing key, so a blank or absent name falls back to the
            // id, and a missing count becomes 0 through optInt.
            out.add(LiveGroup(g.optString("id"), g.optString("name").ifBlank { g.optString("id") }, g.optInt("count")))
        }
        return out
    }

    /**
     * One page of channels. Blank filters are left out of the query;
     * [healthyOnly] adds `healthy=1` and is on by default.
     */
    fun channels(
        ctx: Context,
        group: String? = null,
        country: String? = null,
        q: String? = null,
        skip: Int = 0,
        limit: Int = 100,
        withGuide: Boolean = false,
        healthyOnly: Boolean = true
    ): ChannelPage {
        val qs = StringBuilder()
        // skip and limit are always sent, even at their defaults. Each text filter is URL-encoded,
        // so q = "news & weather" is sent as q=news+%26+weather and cannot split the query string.
        qs.append("?skip=$skip&limit=$limit")
        if (!group.isNullOrBlank()) qs.append("&group=").append(enc(group))
        if (!country.isNullOrBlank()) qs.append("&country=").append(enc(country))
        if (!q.isNullOrBlank()) qs.append("&q=").append(enc(q))
        if (withGuide) qs.append("&withGuide=1")
        if (healthyOnly) qs.append("&healthy=1")
        // A non-2xx reply and a reply without a channels array both give a page with total 0 and
        // no channels.
        val text = deviceText(ctx, "/live/channels$qs") ?: return ChannelPage(0, emptyList())
        val obj = JSONObject(text)
        val arr = obj.optJSONArray("channels") ?: return ChannelPage(0, emptyList())
        val out = mutableListOf<LiveChannel>()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            val cats = c.optJSONArray("categories")
            out.add(LiveChannel(
                id = c.optString("id"),
                name = c.optString("name").ifBlank { c.optString("id") },
                logo = c.optString("logo").takeIf { it.isNotBlank() },
                group = c.optString("group").takeIf { it.isNotBlank() },
                country = c.optString("country").takeIf { it.isNotBlank() },
                categories = if (cats == null) emptyList() else (0 until cats.length()).map { cats.optString(it) },
                streamCount = c.optInt("streamCount"),
                hasGuide = c.optBoolean("hasGuide")
            ))
        }
        // When the server omits total, the size of this page is used. A page of 40 channels with
        // no total therefore reports 40, and a caller paging by total stops after it.
        return ChannelPage(obj.optInt("total", out.size), out)
    }

    fun streams(ctx: Context, channelId: String): List<LiveStream> {
        val text = deviceText(ctx, "/live/stream/${enc(channelId)}") ?: return emptyList()
        val obj = JSONObject(text)
        val arr = obj.optJSONArray("streams") ?: return emptyList()
        // Entries with a blank or missing url are dropped, so the result can be shorter than the
        // server array; the other blank fields become null.
        return (0 until arr.length()).mapNotNull {
            val s = arr.getJSONObject(it)
            val url = s.optString("url")
            if (url.isBlank()) null
            else LiveStream(
                url = url,
                quality = s.optString("quality").takeIf { it.isNotBlank() },
                label = s.optString("label").takeIf { it.isNotBlank() },
                format = s.optString("format").takeIf { it.isNotBlank() },
                referrer = s.optString("referrer").takeIf { it.isNotBlank() },
                userAgent = s.optString("userAgent").takeIf { it.isNotBlank() }
            )
        }
    }

    fun guide(ctx: Context, channelIds: List<String>, from: Long = 0L, to: Long = 0L): Map<String, List<Programme>> {
        if (channelIds.isEmpty()) return emptyMap()
        // Batched per MAX_CHANNELS_PER_QUERY and merged into one map, since
        // the guide response is keyed by channel id.
        val merged = HashMap<String, List<Programme>>()
        // For example, 250 ids give batches of 100, 100 and 50, which means three requests. Each
        // batch is joined with commas and encoded as one value, so the commas go out as %2C.
        for (batch in channelIds.chunked(MAX_CHANNELS_PER_QUERY)) {
            val qs = StringBuilder("?channels=").append(enc(batch.joinToString(",")))
            // Bounds of 0 or below are left out of the query; positive millis are sent as UTC ISO
            // strings through iso.
            if (from > 0) qs.append("&from=").append(enc(iso(from)))
            if (to > 0) qs.append("&to=").append(enc(iso(to)))
            // A batch that fails or lacks a guide object is skipped silently, so its channels are
            // simply absent from the merged map.
            val text = deviceText(ctx, "/live/guide$qs") ?: continue
            val obj = JSONObject(text)
            val guide = obj.optJSONObject("guide") ?: continue
            for (key in guide.keys()) {
                val arr = guide.optJSONArray(key) ?: continue
                // If the same id appears in more than one batch, the later batch overwrites the
                // earlier entry.
                merged[key] = (0 until arr.length()).map { programme(arr.getJSONObject(it)) }
            }
        }
        return merged
    }

    /**
     * [GET /live/now?channels=..] — what's airing right now per channel.
     * Returns channel id → current programme, omitting channels with no
     * current programme.
     */
    fun now(ctx: Context, channelIds: List<String>): Map<String, Programme> {
        if (channelIds.isEmpty()) return emptyMap()
        // Batched per [MAX_CHANNELS_PER_QUERY], results merged into one map.
        val merged = HashMap<String, Programme>()
        for (batch in channelIds.chunked(MAX_CHANNELS_PER_QUERY)) {
            val text = deviceText(ctx, "/live/now?channels=" + enc(batch.joinToString(","))) ?: continue
            val obj = JSONObject(text)
            // Accept either { now: { id: prog } } or a flat keyed map.
            val nowObj = obj.optJSONObject("now") ?: obj
            for (id in nowObj.keys()) {
                val p = nowObj.optJSONObject(id) ?: continue
                merged[id] = programme(p)
            }
        }
        return merged
    }

    /**
     * [POST /device/live/sources] — adds a playlist source; blank optional
     * fields are left out of the body.
     * Returns null on success, otherwise a human-readable error.
     */
    fun addSource(ctx: Context, kind: String, name: String, url: String?,
                  username: String?, password: String?, epgUrl: String?): String? {
        // kind and name are always sent, even when blank; only the optional fields are filtered.
        val body = JSONObject().apply {
            put("kind", kind)
            put("name", name)
            if (!url.isNullOrBlank()) put("url", url)
            if (!username.isNullOrBlank()) put("username", username)
            if (!password.isNullOrBlank()) put("password", password)
            if (!epgUrl.isNullOrBlank()) put("epgUrl", epgUrl)
        }
        try {
            val (code, bodyText) = ProfileClient.deviceRequest(ctx, "POST", "/device/live/sources", body)
            if (code in 200..299) return null
            // Pulls a non-blank "error" field from the reply; a missing or non-JSON body gives
            // null instead of throwing.
            val msg = try { bodyText?.let { JSONObject(it).optString("error").takeIf { e -> e.isNotBlank() } } } catch (e: Exception) { null }
            // The fixed messages for 403, 429 and 0 take precedence over any server message. The
            // server text is used only for other codes, with a generic fallback.
            return when (code) {
                403 -> "Approve this TV before adding a playlist."
                429 -> "Too many playlists were added. Try again later."
                0 -> "server unreachable"
                else -> msg ?: "server rejected the source"
            }
        } catch (e: Exception) {
            // Any exception thrown while sending is reported as a string, so this method never
            // throws to its caller.
            return "network error"
        }
    }

    /**
     * Shared by guide and now, so both produce Programme values the same way.
     */
    private fun programme(o: JSONObject): Programme {
        val start = o.optString("start")
        val stop = o.optString("stop")
        return Programme(
            start = start,
            stop = stop,
            title = o.optString("title").ifBlank { "—" },
            desc = o.optString("desc").takeIf { it.isNotBlank() },
            category = o.optString("category").takeIf { it.isNotBlank() },
            icon = o.optString("icon").takeIf { it.isNotBlank() },
            episodeNum = o.optString("episodeNum").takeIf { it.isNotBlank() },
            progress = if (o.isNull("progress")) null else o.optDouble("progress").takeIf { !it.isNaN() },
            startMs = parseIso(start),
            stopMs = parseIso(stop)
        )
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    /**
     * Builds a new formatter on every call, so no SimpleDateFormat instance is shared between
     * calls. The UTC zone makes the patterns with a literal 'Z' read and write UTC times.
     */
    private fun fmt(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Milliseconds are dropped, so whole seconds are the finest precision sent to the server.
     */
    fun iso(ms: Long): String = fmt("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(ms))

    /** Epoch millis from an ISO-style timestamp; tries a few variants
        (with/without fractional seconds, ±hhmm / ±hh:mm offsets).
        Returns 0 for null/blank/unparseable input. */
    fun parseIso(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        )
        // Rewrites a trailing offset such as "12:00:00+05:30" into "12:00:00+0530", the ±hhmm form
        // that the Z pattern letter accepts.
        val normalized = s.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        for (pattern in patterns) {
            try {
                // Patterns are tried in order, and the first one that parses wins. A parse failure
                // throws, and the catch moves on to the next pattern.
                return fmt(pattern).parse(normalized)?.time ?: continue
            } catch (_: Exception) {
            }
        }
        // Returns the same 0 for unparseable text as for blank input, so callers cannot tell the
        // two cases apart.
        return 0L
    }
}
