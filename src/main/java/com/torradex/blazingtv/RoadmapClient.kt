/*
 * Fetches curated roadmaps from the backend with Net.getText and turns the JSON into display
 * models. list() builds the browse cards. one() walks the chapters, keeps only usable items
 * through entry(), numbers them across chapters and adds up film runtimes. years() and stats()
 * then build the chapter and header captions. Network or parse failures give an empty list or null
 * instead of throwing, and the object keeps no state between calls.
 */
package com.torradex.blazingtv

import org.json.JSONArray
import org.json.JSONObject

/**
 * Curated "roadmaps" from the backend.
 * Endpoints:
 *   GET /roadmaps         -> { roadmaps: [summary...] }
 *   GET /roadmaps/{slug}   -> { slug, name, overview, chapters: [ { name, note, items: [...] } ] }
 *
 * Items without an id or name are skipped; items whose id starts with "tt" are playable.
 */
object RoadmapClient {
    /**
     * trimEnd('/') strips any trailing slash, so joining "/roadmaps" onto the base never produces
     * a double slash.
     */
    private fun base(): String = "https://api.roadmaps.example".trimEnd('/')

    /** Slim card shown on the browse list. */
    data class Card(
        val slug: String,
        val name: String,
        val overview: String,
        val art: String?,
        val titles: Int,
        val films: Int,
        val series: Int,
        val chapters: Int,
    ) {
        // The chapter count is appended only when it is above one. For example, titles=12 and
        // chapters=1 give "12 titles", while chapters=3 gives "12 titles  ·  3 chapters".
        fun caption(): String = buildString {
            append("$titles titles")
            if (chapters > 1) append("  ·  $chapters chapters")
        }
    }

    /** An item inside a chapter, carrying an AddonClient.Meta for display. */
    data class Entry(
        val meta: AddonClient.Meta,
        val pos: Int,
        val isSeries: Boolean,
        val year: Int,
        val runtimeMin: Int,
        val caption: String,
        val playable: Boolean,
    )

    data class Chapter(
        val name: String,
        val note: String,
        val years: String,
        val entries: List<Entry>,
    ) {
        /**
         * Blank years and note are left out. For example, years "1999 - 2003", three entries and a
         * blank note give "1999 - 2003  ·  3 titles".
         */
        fun subline(): String {
            val parts = mutableListOf<String>()
            if (years.isNotBlank()) parts.add(years)
            parts.add(if (entries.size == 1) "1 title" else "${entries.size} titles")
            if (note.isNotBlank()) parts.add(note)
            return parts.joinToString("  ·  ")
        }
    }

    data class Detail(
        val slug: String,
        val name: String,
        val overview: String,
        val backdrop: String?,
        val titles: Int,
        val films: Int,
        val series: Int,
        val stats: String,
        val chapters: List<Chapter>,
    )

    /** All roadmaps. Empty list if the request or the response is unusable. */
    fun list(): List<Card> {
        val txt = Net.getText("${base()}/roadmaps", 15000, 45000) ?: return emptyList()
        /**
         * A body that is not a JSON object, or has no "roadmaps" array, yields an empty list just
         * like a failed request.
         */
        val arr = try { JSONObject(txt).optJSONArray("roadmaps") } catch (_: Exception) { null } ?: return emptyList()
        val out = mutableListOf<Card>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Summaries without a slug or name are skipped silently and do not stop the loop.
            val slug = o.optString("slug").takeIf { it.isNotBlank() } ?: continue
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: continue
            // art prefers the backdrop, falls back to the poster, and is null when both are blank.
            // Missing counts default to 0 through optInt.
            out.add(
                Card(
                    slug = slug,
                    name = name,
                    overview = o.optString("overview"),
                    art = o.optString("backdrop").ifBlank { o.optString("poster") }.takeIf { it.isNotBlank() },
                    titles = o.optInt("titles"),
                    films = o.optInt("films"),
                    series = o.optInt("series"),
                    chapters = o.optInt("chapters"),
                )
            )
        }
        return out
    }

    /** One full roadmap, or null if unavailable. */
    fun one(slug: String): Detail? {
        val txt = Net.getText("${base()}/roadmaps/${slug}", 15000, 45000) ?: return null
        return try {
            val o = JSONObject(txt)
            // idx is the number of entries kept in earlier chapters, and runTotal adds up film
            // minutes across the whole roadmap.
            var idx = 0
            var runTotal = 0
            val chapters = mutableListOf<Chapter>()
            val arr = o.optJSONArray("chapters")
            if (arr != null) {
                for (ci in 0 until arr.length()) {
                    val c = arr.optJSONObject(ci) ?: continue
                    // Chapters that are not objects, or have no items array, are dropped before
                    // any entry is built.
                    val items = c.optJSONArray("items") ?: continue
                    val entries = mutableListOf<Entry>()
                    for (ii in 0 until items.length()) {
                        // Positions run across chapters and count only kept entries.
                        val e = entry(items.optJSONObject(ii) ?: continue, idx + entries.size + 1) ?: continue
                        entries.add(e)
                    }
                    // A chapter whose items were all rejected is dropped and does not move idx
                    // forward.
                    if (entries.isEmpty()) continue
                    // If chapter one keeps 3 entries, they get positions 1 to 3 and idx becomes 3.
                    // The next chapter's first kept entry then gets position 4.
                    idx += entries.size
                    // Only films count toward the runtime; series already carry runtimeMin 0 from
                    // entry().
                    runTotal += entries.filter { !it.isSeries }.sumOf { it.runtimeMin }
                    chapters.add(
                        Chapter(
                            name = c.optString("name"),
                            note = c.optString("note"),
                            years = years(entries),
                            entries = entries,
                        )
                    )
                }
            }
            // This return exits one() itself, so a roadmap with no usable chapters counts as
            // unavailable.
            if (chapters.isEmpty()) return null
            // The title, film and series counts come from the top-level fields, while the runtime
            // in stats is computed from the kept entries.
            val titles = o.optInt("titles")
            val films = o.optInt("films")
            val series = o.optInt("series")
            Detail(
                slug = o.optString("slug"),
                name = o.optString("name"),
                overview = o.optString("overview"),
                backdrop = o.optString("backdrop").ifBlank { o.optString("poster") }.takeIf { it.isNotBlank() },
                titles = titles,
                films = films,
                series = series,
                stats = stats(titles, films, series, runTotal),
                chapters = chapters,
            )
        } catch (_: Exception) {
            // Any exception thrown while building the detail turns into null.
            null
        }
    }

    /**
     * Returns null when the id or name is blank, which one() uses to skip the item.
     */
    private fun entry(o: JSONObject, pos: Int): Entry? {
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        val name = o.optString("name").takeIf { it.isNotBlank() } ?: return null
        val isSeries = o.optString("type") == "series"
        // Series always get runtime 0, whatever the JSON says.
        val runtime = if (isSeries) 0 else o.optInt("runtime")
        val seasons = o.optInt("seasons")
        val year = o.optString("year")
        // Blank parts are removed before joining. For example, a film from "2001" with 135 minutes
        // gives "2001  ·  2h 15m", and a series with 0 seasons gives just "2001".
        val cap = listOf(
            year,
            when {
                isSeries && seasons == 1 -> "1 season"
                isSeries && seasons > 1 -> "$seasons seasons"
                isSeries -> ""
                else -> runtimeText(runtime)
            },
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        // Any "/w342/" segment in the poster URL is rewritten to "/w500/". Blank strings become
        // null for the optional fields.
        val meta = AddonClient.Meta(
            id = id,
            type = if (isSeries) "series" else "movie",
            name = name,
            poster = o.optString("poster").takeIf { it.isNotBlank() }?.replace("/w342/", "/w500/"),
            background = o.optString("backdrop").takeIf { it.isNotBlank() },
            description = o.optString("overview").takeIf { it.isNotBlank() },
            releaseInfo = year.takeIf { it.isNotBlank() },
            imdbRating = o.optString("rating").takeIf { it.isNotBlank() },
        )
        // A non-numeric year becomes 0, which years() later ignores. Only ids starting with "tt"
        // are marked playable.
        return Entry(
            meta = meta,
            pos = pos,
            isSeries = isSeries,
            year = year.toIntOrNull() ?: 0,
            runtimeMin = runtime,
            caption = cap,
            playable = id.startsWith("tt"),
        )
    }

    private fun years(entries: List<Entry>): String {
        // Years of 1000 or below, including the 0 from unparsable years, are ignored. For example,
        // 2003, 1999 and 2001 give "1999 - 2003", and if every year is the same a single year is
        // shown.
        val ys = entries.map { it.year }.filter { it > 1000 }
        if (ys.isEmpty()) return ""
        val a = ys.min(); val b = ys.max()
        return if (a == b) a.toString() else "$a - $b"
    }

    /**
     * For example, 135 gives "2h 15m", 45 gives "45m" and 120 gives "2h 0m". Zero or negative
     * input gives "".
     */
    private fun runtimeText(mins: Int): String {
        if (mins <= 0) return ""
        val h = mins / 60
        val m = mins % 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    /**
     * Zero counts are left out. For example, titles 5, films 3, series 2 and 400 minutes give "5
     * titles  ·  3 films, 2 series  ·  6h 40m of film".
     */
    private fun stats(titles: Int, films: Int, series: Int, mins: Int): String {
        val parts = mutableListOf<String>()
        when {
            titles == 1 -> parts.add("1 title")
            titles > 1 -> parts.add("$titles titles")
        }
        when {
            films > 0 && series > 0 -> parts.add("$films films, $series series")
            films > 0 -> parts.add("$films films")
            series > 0 -> parts.add("$series series")
        }
        if (mins > 0) parts.add("${runtimeText(mins)} of film")
        return parts.joinToString("  ·  ")
    }
}
