/*
 * Builds the browse screen's catalog rows, then fetches and parses one row's catalog into
 * AddonClient.Meta items. The row functions return Row descriptors, and load turns a descriptor
 * into a catalog URL, fetches it through Net.getText and reads its "metas" array. Entries without
 * an id or name are dropped, and JSON nulls read as blank through the text helper. Any fetch or
 * parse failure ends as an empty list rather than an exception.
 */
package com.torradex.blazingtv

import org.json.JSONObject

/**
 * Catalog rows for the browse screen. Each row is one Stremio catalog
 * from some addon; the addon base host is passed in at call time.
 */
object Catalogs {

    const val CINEMETA = "https://v3-cinemeta.strem.io"
    const val KITSU = "https://anime-kitsu.strem.fun"

    /**
     * base is the catalog host, and type plus id pick the catalog path under it; title is only the
     * label shown on the row.
     */
    data class Row(val title: String, val base: String, val type: String, val id: String)

    /**
     * Rows with fixed hosts reach public Cinemeta or Kitsu catalogs; only the rows built from
     * addonBase depend on the caller's host.
     */
    fun rows(addonBase: String): List<Row> = listOf(
        Row("New Movies", CINEMETA, "movie", "year"),
        Row("New Series", CINEMETA, "series", "year"),
        Row("New Anime", KITSU, "anime", "kitsu-anime-airing"),
        Row("Anime Picks", addonBase, "series", "blazing-anime"),
        Row("Popular Movies", CINEMETA, "movie", "top"),
        Row("Popular Series", CINEMETA, "series", "top"),
        Row("Featured Movies", CINEMETA, "movie", "imdbRating"),
        Row("\uD83D\uDD25 Trending Movies", addonBase, "movie", "blazing-trending-movies"),
        Row("\uD83D\uDD25 Trending Shows", addonBase, "series", "blazing-trending-series"),
        Row("\uD83C\uDFAC New in Theaters", addonBase, "movie", "blazing-trailers-new"),
        Row("\uD83D\uDDD3 Coming Soon", addonBase, "movie", "blazing-trailers-upcoming"),
        Row("\uD83C\uDFDF Live Sports Today", addonBase, "tv", "blazing-sports"),
    )

    /** Educational catalog rows served by the addon. */
    fun eduRows(addonBase: String): List<Row> = listOf(
        Row("\uD83D\uDD2C Science", addonBase, "tv", "blazing-edu-science"),
        Row("\uD83D\uDCDC History", addonBase, "tv", "blazing-edu-history"),
        Row("\uD83D\uDCA1 STEM & Math", addonBase, "tv", "blazing-edu-stem"),
        Row("\uD83E\uDDD2 Kids Learning", addonBase, "tv", "blazing-edu-kids"),
        Row("\uD83C\uDF0D Learn a Language", addonBase, "tv", "blazing-edu-languages"),
    )

    /** Adult (18+) catalog row served by the addon. */
    fun adultRow(addonBase: String): Row =
        Row("Adult (18+)", addonBase, "movie", "blazing-adult")

    fun load(row: Row): List<AddonClient.Meta> {
        val body = Net.getText("${row.base}/catalog/${row.type}/${row.id}.json", 4000, 12000) ?: return emptyList()
        return try {
            // A response without a "metas" array counts as an empty catalog, not an error.
            val arr = JSONObject(body).optJSONArray("metas") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val m = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = m.text("id")
                val name = m.text("name")
                // An entry missing an id or name is skipped, so the result can be shorter than the
                // array.
                if (id.isBlank() || name.isBlank()) return@mapNotNull null
                // When an entry has no type of its own, it takes the row's type, and releaseInfo
                // falls back to year before becoming null.
                AddonClient.Meta(
                    id = id,
                    type = m.text("type").ifBlank { row.type },
                    name = name,
                    poster = m.text("poster").ifBlank { null },
                    background = m.text("background").ifBlank { null },
                    description = m.text("description").ifBlank { null },
                    releaseInfo = m.text("releaseInfo").ifBlank { m.text("year") }.ifBlank { null },
                    imdbRating = m.text("imdbRating").ifBlank { null },
                    trailerUrl = m.text("trailerUrl").takeIf { it.isNotBlank() },
                    streamsByQuality = qualityMap(m.optJSONObject("streamsByQuality")),
                )
            }
        } catch (e: Exception) {
            // Any parse exception discards the whole row, including entries already built.
            emptyList()
        }
    }

    /** Up to 8 https sources keyed by quality label (trimmed, max 12 chars); null when none. */
    private fun qualityMap(o: JSONObject?): Map<String, String>? {
        if (o == null) return null
        val out = LinkedHashMap<String, String>()
        // Keys are read in the order keys() yields them, and LinkedHashMap keeps that order.
        val keys = o.keys()
        // The cap counts accepted entries only, so rejected keys do not use up any of the 8 slots.
        while (keys.hasNext() && out.size < 8) {
            val key = keys.next()
            // Example: " 2160p (HDR10+) " becomes "2160p (HDR10". Keys that match after trimming
            // and cutting fall into one slot, and the later URL wins.
            val quality = key.trim().take(12)
            val url = o.text(key)
            if (quality.isNotBlank() && url.startsWith("https://")) out[quality] = url
        }
        return out.ifEmpty { null }
    }

    /** JSONObject.optString turns JSON null into the string "null" — guard that. */
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key).let { if (it == "null") "" else it }
}
