/*
 * Fetches a discovery catalog over HTTP and turns its JSON into titled rows of movie or series
 * metadata. catalog() passes any fetched body to parseCatalog, and a null body becomes Unavailable
 * at once. Parsing drops rows without a title or usable items. When no row survives, the
 * configured and error fields choose the message.
 */
package com.torradex.blazingtv

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object MdbListClient {
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 12_000
    private const val MAX_ITEMS_PER_ROW = 30
    /**
     * Matches only a whole id made of tt and one or more digits.
     */
    private val IMDB_ID = Regex("^tt\\d+$")

    sealed class Result {
        data class Available(val rows: List<Row>) : Result()
        data class Unavailable(val message: String) : Result()
    }

    data class Row(val title: String, val items: List<AddonClient.Meta>)

    /**
     * trimEnd strips any trailing slash, so appending a path that starts with a slash never
     * doubles it.
     */
    private fun base(): String = "https://discovery.example".trimEnd('/')

    fun catalog(): Result {
        val body = Net.getText(
            "${base()}/catalog/mdblist",
            CONNECT_TIMEOUT_MS,
            READ_TIMEOUT_MS,
        ) ?: return Result.Unavailable("MDBList discovery is temporarily unavailable.")
        return parseCatalog(body)
    }

    internal fun parseCatalog(text: String): Result {
        val root = try {
            JSONObject(text)
        } catch (e: Exception) {
            return Result.Unavailable("MDBList discovery returned an invalid response.")
        }

        val rows = root.optJSONArray("rows")
            ?.let { rowsArray ->
                (0 until rowsArray.length()).mapNotNull { rowIndex ->
                    val rowObject = rowsArray.optJSONObject(rowIndex) ?: return@mapNotNull null
                    val title = rowObject.str("title").trim()
                    val items = rowObject.optJSONArray("items") ?: return@mapNotNull null
                    if (title.isBlank()) return@mapNotNull null
                    // Keys combine type and id, so the first copy of each pair is kept and one id
                    // may appear once as a movie and once as a series.
                    val seen = linkedSetOf<String>()
                    // take runs after filtering and de-duplication, so a row keeps up to 30 valid,
                    // distinct items in input order.
                    val parsed = (0 until items.length()).mapNotNull { itemIndex ->
                        val item = items.optJSONObject(itemIndex) ?: return@mapNotNull null
                        val imdbId = item.str("id").trim()
                        val name = item.str("name").trim()
                        if (!IMDB_ID.matches(imdbId) || name.isBlank()) return@mapNotNull null
                        // Any other type, or a missing one, falls back to movie.
                        val type = when (item.str("type").trim().lowercase(Locale.ROOT)) {
                            "series", "show", "tv" -> "series"
                            else -> "movie"
                        }
                        val key = "$type\u0000$imdbId"
                        if (!seen.add(key)) return@mapNotNull null
                        AddonClient.Meta(
                            id = imdbId,
                            type = type,
                            name = name,
                            poster = item.str("poster").trim().takeIf { it.isNotBlank() },
                            description = item.str("description").trim().takeIf { it.isNotBlank() },
                            releaseInfo = item.str("releaseInfo").trim().takeIf { it.isNotBlank() },
                            imdbRating = item.str("imdbRating").normalizeRating(),
                        )
                    }.take(MAX_ITEMS_PER_ROW)
                    // A row whose items were all rejected is dropped.
                    if (parsed.isEmpty()) null else Row(title, parsed)
                }
            }
            .orEmpty()

        if (rows.isNotEmpty()) return Result.Available(rows)
        return Result.Unavailable(
            when {
                // A missing configured flag counts as true, and an explicit false wins over any
                // error text.
                !root.optBoolean("configured", true) -> "MDBList discovery is not configured yet."
                root.str("error").isNotBlank() -> "MDBList discovery did not return any titles."
                else -> "MDBList discovery is temporarily unavailable."
            },
        )
    }

    private fun String.normalizeRating(): String? {
        // An optional /10 suffix is accepted, so 8/10 formats as 8.0. Values outside (0, 10] or
        // unparsable text give null.
        val rating = trim().removeSuffix("/10").toDoubleOrNull() ?: return null
        if (!rating.isFinite() || rating <= 0.0 || rating > 10.0) return null
        return String.format(Locale.US, "%.1f", rating)
    }

    /**
     * Missing keys and JSON null both read as an empty string.
     */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")
}
