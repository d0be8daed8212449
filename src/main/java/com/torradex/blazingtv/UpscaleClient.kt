package com.torradex.blazingtv

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Optional 4K Upscale helper.
 *
 * Two endpoints:
 *  - POST /api/upscale/request  -> { "title": ..., "media_type": ..., "video_url": ... }
 *  - GET  /api/upscale/status?title=<urlencoded> -> { "count": n }
 */
object UpscaleClient {

    private const val BASE = "https://media-service.example"

    /** Label for the upscale option. */
    const val LABEL = "4K Upscale"

    /** "Requested 3 times" / "Requested 1 time". */
    fun requestedLabel(count: Int) = "Requested ${if (count == 1) "1 time" else "$count times"}"

    data class Result(val queued: Boolean, val message: String, val count: Int)

    /**
     * POST /api/upscale/request. The service's `message` is passed through
     * as-is when present. Returns queued=false with a short error message
     * if the service is unreachable or replies with something unreadable.
     */
    suspend fun requestUpscale(title: String, mediaType: String, videoUrl: String): Result =
        withContext(Dispatchers.IO) {
            // Blank titles are turned away before any network call.
            if (title.isBlank()) {
                return@withContext Result(false, "That title has no name to queue.", 0)
            }
            val payload = JSONObject().apply {
                put("title", title)
                // A blank media type is sent as "movie".
                put("media_type", mediaType.ifBlank { "movie" })
                // Without a video URL a placeholder tagged "pending:" is sent
                // so it can be told apart from a real URL.
                put("video_url", videoUrl.ifBlank { "pending:no-stream-selected" })
            }
            // A null reply means the request failed, so nothing is parsed.
            val raw = Net.postJson("$BASE/api/upscale/request", payload)
                ?: return@withContext Result(false, "Could not reach the upscale service (${Net.lastFailure()}).", 0)
            try {
                val obj = JSONObject(raw)
                // A missing status reads as "" and so counts as not queued.
                val status = obj.optString("status", "")
                val message = obj.optString("message", "")
                if (status.equals("queued", ignoreCase = true)) {
                    Result(
                        queued = true,
                        message = message.ifBlank { "Queued for a 4K upscale." },
                        count = countFrom(obj, message),
                    )
                } else {
                    // Any status other than "queued": show the service's own
                    // message when it sent one.
                    Result(false, message.ifBlank { "The upscale service did not accept it." }, 0)
                }
            } catch (_: Exception) {
                Result(false, "The upscale service sent something unreadable.", 0)
            }
        }

    /** GET /api/upscale/status?title=. Returns the request count,
     *  or 0 on any failure. */
    suspend fun getUpscaleStatus(title: String): Int = withContext(Dispatchers.IO) {
        if (title.isBlank()) return@withContext 0
        // Encoding keeps spaces, & or = in a title from splitting the query string.
        val q = URLEncoder.encode(title, "UTF-8")
        val raw = Net.getText("$BASE/api/upscale/status?title=$q") ?: return@withContext 0
        // A missing count or an unparsable body both give 0.
        try { JSONObject(raw).optInt("count", 0) } catch (_: Exception) { 0 }
    }

    /** Takes `count` from the reply, else the first number in `message`.
     *  If neither gives a positive number, assumes one. */
    private fun countFrom(obj: JSONObject, message: String): Int {
        // -1 marks a missing or non-numeric field. Zero and negative values are also passed over.
        val fromField = obj.optInt("count", -1)
        if (fromField > 0) return fromField
        // Falls back to the first run of digits in the message, so "Requested 3 times" gives 3. A
        // run too long for an Int gives null and is skipped.
        val fromMessage = Regex("\\d+").find(message)?.value?.toIntOrNull()
        if (fromMessage != null && fromMessage > 0) return fromMessage
        // A queued reply always reports at least one request.
        return 1
    }
}
