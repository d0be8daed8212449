package com.torradex.blazingtv

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * BlazingManga API client.
 *
 * Stateless: every call is a plain GET with no auth. The page image URLs
 * returned by the server are relative paths (e.g. /manga/page/<uuid>); absolute()
 * resolves them against the base. Blocking I/O.
 */
object MangaClient {

    /** Reader API base (no trailing slash). */
    private fun base(): String = "https://manga-reader.example".trimEnd('/')

    /** Resolve a server-relative path (e.g. /manga/page/<uuid>) to a full URL. */
    fun absolute(path: String): String = if (path.startsWith("http")) path else base() + path

    data class Manga(
        val id: String,
        val title: String,
        val description: String,
        val year: Int?,
        val status: String,
        val coverUrl: String?,
        /** Language code of the source content. */
        val originalLanguage: String = "",
        /** Newest chapter number, if the server reports one. */
        val lastChapter: String? = null
    )

    data class Chapter(
        val id: String,
        /** Display number, or "?" when the server gives none. */
        val number: String,
        val title: String,
        val pages: Int,
        val readable: Boolean
    )

    data class Discovery(val popular: List<Manga>, val latest: List<Manga>)

    fun search(title: String, limit: Int = 10): List<Manga> {
        // The limit is clamped to 1..30. A failed request and a search with no matches both give
        // an empty list.
        val body = get("${base()}/manga/search?q=${enc(title)}&limit=${limit.coerceIn(1, 30)}") ?: return emptyList()
        return try {
            parseMangaList(JSONObject(body).optJSONArray("manga"))
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Most-followed ("popular") and most-recently-updated ("latest") series in one
     * round trip. Null when the request or parsing fails.
     */
    fun discover(limit: Int = 20): Discovery? {
        // Null here, unlike search's empty list, lets callers tell a failure from an empty result.
        val body = get("${base()}/manga/discover?limit=${limit.coerceIn(1, 30)}") ?: return null
        return try {
            val root = JSONObject(body)
            Discovery(
                popular = parseMangaList(root.optJSONArray("popular")),
                latest = parseMangaList(root.optJSONArray("latest"))
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun parseMangaList(arr: JSONArray?): List<Manga> {
        if (arr == null) return emptyList()
        val out = ArrayList<Manga>()
        // Entries that are not objects, or lack an id or title, are skipped so that one bad entry
        // does not empty the list.
        for (i in 0 until arr.length()) parseManga(arr.optJSONObject(i))?.let { out.add(it) }
        return out
    }

    private fun parseManga(o: JSONObject?): Manga? {
        o ?: return null
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        val title = o.optString("title").takeIf { it.isNotBlank() } ?: return null
        // A missing or non-positive year becomes null. optString gives "null" for a JSON null, so
        // lastChapter filters that string out.
        return Manga(
            id = id,
            title = title,
            description = o.optString("description"),
            year = o.optInt("year").takeIf { it > 0 },
            status = o.optString("status"),
            coverUrl = o.optString("cover").ifBlank { null }?.let { absolute(it) },
            originalLanguage = o.optString("originalLanguage"),
            lastChapter = o.optString("lastChapter").takeIf { it.isNotBlank() && it != "null" }
        )
    }

    /** All chapters for a series, in the order the server returns them. */
    fun chapters(mangaId: String, limit: Int = 2000): List<Chapter> {
        // The read timeout is raised from the 20 s default because up to 2000 chapters come back
        // in one body.
        val body = get("${base()}/manga/${enc(mangaId)}/chapters?limit=${limit.coerceIn(1, 2000)}", readTimeoutMs = 90_000)
            ?: return emptyList()
        return try {
            val arr = JSONObject(body).optJSONArray("chapters") ?: return emptyList()
            val out = ArrayList<Chapter>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry, and the catch below then drops the
                // whole chapter list, not just that entry.
                val o = arr.getJSONObject(i)
                out.add(
                    Chapter(
                        id = o.optString("id"),
                        number = o.optString("chapter").ifBlank { "?" },
                        title = o.optString("title"),
                        pages = o.optInt("pages"),
                        readable = o.optBoolean("readable")
                    )
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Ordered page image URLs for a chapter, fully resolved. */
    fun pages(chapterId: String): List<String> {
        val body = get("${base()}/manga/chapter/${enc(chapterId)}/pages") ?: return emptyList()
        return try {
            val arr = JSONObject(body).optJSONArray("pages") ?: return emptyList()
            ArrayList<String>().also { out ->
                for (i in 0 until arr.length()) out.add(absolute(arr.getString(i)))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun get(urlStr: String, readTimeoutMs: Int = 20_000): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = readTimeoutMs
                requestMethod = "GET"
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "application/json")
            }
            // Returning null here still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "HTTP ${conn.responseCode} for $urlStr")
                return null
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "request failed for $urlStr: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * URLEncoder does form encoding and turns spaces into "+", which a path or query would keep as
     * a literal plus. A real "+" is already "%2B" at this point, so only spaces change: "one
     * piece" becomes "one%20piece".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private const val UA = "BlazingTV/1.0 (Fire TV)"
    private const val TAG = "BlazingManga"
}
