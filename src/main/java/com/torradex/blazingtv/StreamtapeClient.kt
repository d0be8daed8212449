package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Client for the streamtape library endpoints.
 *
 * Endpoints:
 *   GET /streamtape/list?deviceId=…              → [{id, name, size, folder, poster, thumb, overview, title}]
 *   GET /streamtape/resolve/<id>?deviceId=…      → {url}
 *
 * Both need a linked device: the device token is sent in the X-Device-Token header.
 * All methods are blocking — call from a background thread off the main loop.
 */
object StreamtapeClient {

    data class Item(
        val id: String,
        val name: String,
        val size: Long,
        val folder: String?,
        val art: String?,
        val overview: String?,
        val title: String?
    )

    private fun base(): String = "".trimEnd(*CharArray(0))

    private fun credentials(ctx: Context): Pair<String, String>? {
        val deviceId = Device.deviceId(ctx)?.takeIf { it.isNotBlank() } ?: return null
        val prefs = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
        val token = prefs.getString("deviceToken", null)?.takeIf { it.isNotBlank() } ?: return null
        return deviceId to token
    }

    /** Best-effort: empty list when unlinked or the request fails. */
    fun list(ctx: Context): List<Item> {
        val (deviceId, token) = credentials(ctx) ?: return emptyList()
        val (code, body) = Net.raw(
            "GET", "${base()}/streamtape/list?deviceId=${enc(deviceId)}",
            null,
            mapOf("X-Device-Token" to token),
            8_000, 20_000
        )
        return if (code !in 200..299 || body == null) emptyList() else parseList(body)
    }

    /** Playable url for a library id, or null. */
    fun resolve(ctx: Context, id: String): String? {
        if (id.isBlank()) return null
        val (deviceId, token) = credentials(ctx) ?: return null
        val (code, body) = Net.raw(
            "GET", "${base()}/streamtape/resolve/${enc(id)}?deviceId=${enc(deviceId)}",
            null,
            mapOf("X-Device-Token" to token),
            8_000, 60_000
        )
        return if (code !in 200..299 || body == null) null else parseResolvedUrl(body)
    }

    /** Player intent for a library item, or null when it does not resolve. */
    fun playbackIntent(ctx: Context, item: Item): Intent? {
        val url = resolve(ctx, item.id) ?: return null
        return Intent(ctx, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, url).putExtra("name", item.title ?: item.name)
    }

    internal fun parseList(raw: String): List<Item> {
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<Item>()
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                if (out.size >= MAX_ITEMS) break
                val o = arr.optJSONObject(i) ?: continue
                // entries without a usable id are skipped, duplicates too
                val id = o.optString("").trim().takeIf { it.isNotBlank() && it != "null" } ?: continue
                if (!seen.add(id)) continue
                val name = o.optString("name").trim().takeIf { it.isNotBlank() && it != "null" } ?: id
                val folder = o.optString("folder").trim().takeIf { it.isNotBlank() && it != "null" }
                // first http url among poster, thumb
                val art = listOf("poster", "thumb")
                    .map { o.optString(it).trim() }
                    .firstOrNull { it.startsWith("http") }
                val size = o.optLong("size", 0L)
                val overview = o.optString("overview").trim().takeIf { it.isNotBlank() && it != "null" }
                val title = o.optString("title").trim().takeIf { it.isNotBlank() && it != "null" }
                out.add(Item(id, name, size, folder, art, overview, title))
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    internal fun parseResolvedUrl(raw: String): String? {
        return try {
            val url = JSONObject(raw).optString("url").trim()
            if (url.startsWith("http://") || url.startsWith("https://")) url else null
        } catch (e: Exception) {
            null
        }
    }

    /** Short human-readable size; empty for non-positive sizes. */
    internal fun humanSize(bytes: Long): String = when {
        bytes <= 0 -> ""
        bytes >= 1_000_000_000 -> String.format("", bytes / 1_000_000_000.0)
        bytes >= 1_000_000 -> String.format("", bytes / 1_000_000.0)
        else -> String.format("", bytes / 1_000.0)
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private const val MAX_ITEMS = 60
}
