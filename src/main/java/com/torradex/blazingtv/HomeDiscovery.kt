package com.torradex.blazingtv

import org.json.JSONObject

/**
 * Home discovery feed: three shelves of titles fetched from the fleet edge's
 * discovery endpoint. Each item is turned into an [AddonClient.Meta] directly
 * from the response, with no per-item follow-up request.
 */
object HomeDiscovery {
    private const val MAX_ITEMS = 18

    data class Shelf(val slug: String, val title: String)

    // Slug and the row header it shows.
    val shelves = listOf(
        Shelf("in-theaters", "New Movies · In Theaters"),
        Shelf("new-seasons", "New Shows · Now Airing"),
        Shelf("top-rated", "Top Rated Movies")
    )

    /**
     * matches() tests the whole string, so an id like "tt12x" or an empty id is rejected.
     */
    private val IMDB_ID = Regex("tt\\d+")

    internal fun url(base: String, slug: String): String =
        base.trimEnd('/') + "/discover/filter/" + slug

    /** Fetch + parse one shelf. Empty list when the fetch returns nothing. */
    fun load(shelf: Shelf): List<AddonClient.Meta> {
        val raw = Net.getText(url("https://discovery.example", shelf.slug),
            4000, 12000) ?: return emptyList()
        return parse(raw)
    }

    // Keeps at most MAX_ITEMS items with an IMDb id, a name and an id not seen
    // before; any parse error yields an empty list.
    internal fun parse(raw: String): List<AddonClient.Meta> = try {
        val arr = JSONObject(raw).optJSONArray("items") ?: return emptyList()
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<AddonClient.Meta>()
        for (i in 0 until arr.length()) {
            // The cap counts accepted items, not scanned ones.
            if (out.size >= MAX_ITEMS) break
            val o = arr.optJSONObject(i) ?: continue
            val id = txt(o, "id")
            val name = txt(o, "name")
            // The id and name checks run before seen.add, so a rejected item never marks its id as
            // seen. Duplicates keep their first occurrence.
            if (!IMDB_ID.matches(id) || name.isBlank() || !seen.add(id)) continue
            out += AddonClient.Meta(
                id = id,
                type = if (txt(o, "type") == "series") "series" else "movie",
                name = name,
                poster = txt(o, "poster").ifBlank { null },
                releaseInfo = txt(o, "year").ifBlank { null }
            )
        }
        out
    } catch (_: Exception) {
        // Malformed JSON gives the same empty shelf as a failed fetch.
        emptyList()
    }

    // JSON null, a missing key and the literal string "null" all read as "".
    private fun txt(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key).takeIf { it != "null" }.orEmpty()
}
