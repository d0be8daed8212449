/*
 * Builds request URLs for the backend's /emby endpoints, fetches their JSON through Net.getText
 * and turns it into Item lists or a Playback choice. The latest, liveTv and search calls all share
 * the metas parser. The playback call asks for a transcoded URL within fixed width, bitrate and
 * codec limits, and uses the direct stream URL when it gets none. The playbackIntent call wraps
 * that result for PlayerActivity. No mutable state is kept.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.media3.common.MimeTypes
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Client for the Emby-backed endpoints under the /emby path of the backend.
 */
object EmbyClient {
    /**
     * Sent as the videoCodecs query parameter of the playback request.
     */
    private const val VIDEO_CODECS = "h264"

    /**
     * Trailing slashes are stripped so that paths beginning with "/" join without a double slash.
     */
    private fun base() = "https://media-backend.example".trimEnd('/')
    private fun metas(path: String): List<Item> {
        // A null body yields an empty list without any parsing.
        val body = Net.getText("${base()}$path") ?: return emptyList()
        return try {
            val arr = JSONObject(body).optJSONArray("metas") ?: return emptyList()
            val out = ArrayList<Item>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so the result can be shorter than the "metas"
                // array.
                val o = arr.optJSONObject(i) ?: continue
                // Entries without an embyId cannot be played and are skipped.
                val eid = o.optString("embyId").takeIf { it.isNotBlank() } ?: continue
                // The id falls back to "emby:<embyId>" and the type to "movie". Blank optional
                // strings become null. The isNull check stops a JSON null contentRating from being
                // read as text.
                out += Item(
                    id = o.optString("id", "emby:$eid"),
                    embyId = eid,
                    type = o.optString("type", "movie"),
                    name = o.optString("name"),
                    poster = o.optString("poster").takeIf { it.isNotBlank() },
                    background = o.optString("background").takeIf { it.isNotBlank() },
                    description = o.optString("description").takeIf { it.isNotBlank() },
                    releaseInfo = o.optString("releaseInfo").takeIf { it.isNotBlank() },
                    imdbRating = o.optString("imdbRating").takeIf { it.isNotBlank() },
                    contentRating = if (o.isNull("contentRating")) null
                        else o.optString("contentRating").takeIf { it.isNotBlank() }
                )
            }
            out
        } catch (e: Exception) {
            // Any exception discards the items already parsed and returns an empty list.
            Log.e("EmbyClient", "parse error for $path", e)
            emptyList()
        }
    }

    data class Item(
        val id: String,
        val embyId: String,
        val type: String,
        val name: String,
        val poster: String?,
        val background: String?,
        val description: String?,
        val releaseInfo: String?,
        val imdbRating: String?,
        val contentRating: String?
    ) {
        /** Direct stream URL for this item. */
        fun streamUrl(): String = "${EmbyClient.base()}/emby/stream/$embyId"
    }

    /** Playback URL and whether it should be played as HLS. */
    data class Playback(val url: String, val isHls: Boolean)

    /** Maximum video width requested from the transcoder. */
    private const val MAX_WIDTH = 1920

    /** Maximum bitrate requested from the transcoder, in bits per second. */
    private const val MAX_BITRATE = 12_000_000

    /** Asks the backend for a playback URL; falls back to the direct stream URL if none is usable. */
    fun playback(embyId: String): Playback {
        // Built first so that every failure path returns the same direct stream.
        val fallback = Playback(url = streamUrl(embyId), isHls = false)
        val body = Net.getText(
            "${base()}/emby/playback/$embyId" +
                "?maxWidth=$MAX_WIDTH&maxBitrate=$MAX_BITRATE&videoCodecs=$VIDEO_CODECS"
        ) ?: return fallback
        // For example, {"mode":"hls","url":"u"} gives Playback("u", true). A missing or other mode
        // gives isHls false, and a blank url gives the fallback.
        return try {
            val o = JSONObject(body)
            val mode = o.optString("mode")
            val url = o.optString("url").takeIf { it.isNotBlank() } ?: return fallback
            Playback(url = url, isHls = mode == "hls")
        } catch (e: Exception) {
            Log.e("EmbyClient", "playback parse error", e); fallback
        }
    }
    /** Player intent for an Emby item, from [playback]. */
    fun playbackIntent(ctx: Context, embyId: String, name: String): Intent = playback(embyId).let { pb ->
        Intent(ctx, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, pb.url).putExtra("name", name)
            .putExtra(PlayerActivity.EXTRA_MIME_TYPE, if (pb.isHls) MimeTypes.APPLICATION_M3U8 else null)
    }
    /**
     * Gives the same URL as Item.streamUrl for the same embyId.
     */
    fun streamUrl(embyId: String) = "${base()}/emby/stream/$embyId"
    /**
     * Any mediaType other than "series" maps to movie, so "tv" requests
     * /emby/latest/movie?limit=12.
     */
    fun latest(mediaType: String, limit: Int = 12) = metas("/emby/latest/${if (mediaType == "series") "series" else "movie"}?limit=$limit")
    fun liveTv(limit: Int = 12) = metas("/emby/livetv?limit=$limit")
    @Throws(UnsupportedEncodingException::class)
    fun search(query: String, mediaType: String? = null): List<Item> {
        // A blank query returns an empty list without a request.
        if (query.isBlank()) return emptyList()
        // URLEncoder encodes spaces as "+", which is rewritten to %20, so "star wars" becomes
        // "star%20wars". A literal plus is already %2B and is left alone.
        val enc = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        // The mediaType is appended without encoding.
        val typeFragment = if (mediaType == null) "" else "&type=$mediaType"
        return metas("/emby/search?q=$enc$typeFragment")
    }
}
