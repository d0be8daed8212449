/*
 * Wraps the Stremio addon HTTP routes (catalog, meta, stream) and the Cinemeta and Kitsu meta
 * services, turning their JSON into Meta, Stream, Episode and Extras values, with Net.getText
 * called synchronously for every request. Stream data goes through streams(), which drops entries
 * with no url, entries whose release labels contradict the expected title or year, and addon
 * notices, then derives height, cache state, tags, size and headers from a combined text blob.
 * rankPlayable, automaticPlayable and pickPlayable then filter, order and gate that list, each
 * building on the one before. Episode lists, English series metadata, extras and trailers all
 * first resolve an id through resolveEpisodeSource. That resolution shares two title-to-id caches,
 * each guarded by synchronizing on the map itself.
 */
package com.torradex.blazingtv

import android.os.SystemClock
import android.util.Log
import java.net.URI
import java.net.URLEncoder
import java.text.Normalizer
import org.json.JSONObject

/**
 * Stremio addon-protocol client: catalogs, metadata, streams, episode lists and trailers.
 */
object AddonClient {

    /**
     * Used by searchEnriched as the fallback search service, and for meta fetches of any resolved
     * id that does not start with "kitsu".
     */
    private const val CINEMETA_BASE = "https://v3-cinemeta.strem.io"
    /**
     * Chosen as the meta host whenever the resolved id starts with "kitsu". Also serves the Kitsu
     * title search in resolveEpisodeSource.
     */
    private const val KITSU_META_BASE = "https://anime-kitsu.strem.fun"

    // Size ceiling applied by the auto-play gate.
    private const val MAX_SANE_GB = 15.0

    /**
     * Log tag for the per-request stream summaries and retry messages written by streams().
     */
    private const val TAG = "BlazingAddon"

    // Stream entries whose text is an addon notice (configure prompts, sign-in requests,
    // donation nags, "we've moved" messages) rather than a playable source.
    private val NOTICE_PHRASE = Regex(
        "kindly configure|configure this addon|configure addon|reconfigure|" +
            "you must sign in|please sign in|disconnected|not configured|no streams found|no results found|" +
            "invalid (api|key|token)|missing or invalid configuration|subscription (required|expired)|" +
            "premium account required|supporters? only|become a supporter|donation|donate|" +
            "has moved|we.ve moved|install moved|join the discord|cookie required|" +
            "setup required|status:\\s*down|playback is disabled|watch with your friends|need more sources|" +
            "deep dive|early access|unlock playback",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Tested only against the stream url, never the text blob. A single hit anywhere in the url is
     * enough to treat the entry as a notice.
     */
    private val NOTICE_URL = Regex(
        "samplelib\\.com|sample-videos\\.com|test-videos\\.co\\.uk|discord\\.gg|" +
            "/configure|/donation|/signin|stremio-status\\.com|peario\\.xyz|/reinstall",
        RegexOption.IGNORE_CASE,
    )

    // Markers that make a label look like a release name.
    private val RELEASE_SHAPE = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Read by looksLikeRelease, where a hit lets a behaviorHints filename count as release
     * evidence even when it carries no year.
     */
    private val VIDEO_EXTENSION = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Used three ways: its last match in a label ends the title words, it picks the requested year
     * out of expectedYear, and it collects each candidate's years for the mismatch test.
     */
    private val RELEASE_YEAR = Regex("")

    // Tokens dropped from release labels before comparing them with the expected title.
    private val RELEASE_NOISE = setOf(
        "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "",
    )
    /**
     * Matched spans are replaced by a single space before releaseTitleWords looks for its
     * boundary, so they never supply the cut point or title words.
     */
    private val BRACKETED = Regex("")

    /**
     * Anchored at both ends and tested against the joined title words, so only a label made of
     * nothing but one of these words counts as generic. A lone "episode 3" matches; "episode 3
     * pilot" does not.
     */
    private val GENERIC_FILENAME = Regex(
        "^(?:master|index|playlist|stream|video|movie|file|episode(?: \\d+)?)\$",
        RegexOption.IGNORE_CASE,
    )

    // Stream-name first lines that don't name a source.
    private val SOURCELESS_LABEL = Regex("", RegexOption.IGNORE_CASE)

    internal fun safeBase(base: String): String {
        return try {
            val primary = URI(base.substringBefore(','))
            val port = if (primary.port > 0) ":${primary.port}" else ""
            "${primary.scheme}://${primary.host}$port${if (',' in base) " (+list)" else ""}"
        } catch (_: Exception) {
            "<unparseable base>"
        }
    }

    /**
     * Pulls human-readable source-quality tags (e.g. "Dolby Vision", "Atmos", "REMUX") out of
     * a stream's name/title/description blob, in a fixed display order.
     */
    internal fun parseTags(blob: String): List<String> {
        // Tags are appended block by block, so the returned order is the block order, not the
        // order in which the words appear in the blob.
        val tags = mutableListOf<String>()
        // The blob is lowercased once here, so none of the patterns below needs IGNORE_CASE.
        val l = blob.lowercase()
        // Within each when block only the first matching branch adds a tag. A blob naming two
        // codecs therefore yields a single codec tag, chosen by branch order.
        when {
            Regex("").containsMatchIn(l) -> tags += ""
            Regex("x265|hevc|h\\.?265").containsMatchIn(l) -> tags += "HEVC"
            Regex("").containsMatchIn(l) -> tags += ""
        }
        when {
            // The \b boundaries keep "dv" from matching inside longer words such as "dvd".
            Regex("dolby.?vision|\\bdv\\b").containsMatchIn(l) -> tags += "Dolby Vision"
            Regex("").containsMatchIn(l) -> tags += ""
            Regex("").containsMatchIn(l) -> tags += ""
        }
        // The 10-bit tag is skipped when Dolby Vision, or another tag passing the contains test,
        // is already in the list.
        if (Regex("10[ ._-]?bit").containsMatchIn(l)) {
            if (tags.none { it.contains("") || it == "Dolby Vision" }) tags += "10-bit"
        }
        when {
            // Audio group: only the first matching branch counts, so a blob naming Atmos gets no
            // other audio tag from this block.
            Regex("atmos").containsMatchIn(l) -> tags += "Atmos"
            Regex("").containsMatchIn(l) -> tags += ""
            Regex("").containsMatchIn(l) -> tags += ""
            Regex("").containsMatchIn(l) -> tags += ""
            Regex("").containsMatchIn(l) -> tags += ""
        }
        when {
            // Source group: REMUX outranks the Blu-ray branch, so a "bluray remux" label is tagged
            // only REMUX.
            Regex("remux").containsMatchIn(l) -> tags += "REMUX"
            Regex("blu-?ray|bdrip|brrip").containsMatchIn(l) -> tags += ""
            Regex("").containsMatchIn(l) -> tags += "WEB"
            Regex("").containsMatchIn(l) -> tags += ""
            Regex("").containsMatchIn(l) -> tags += ""
        }
        return tags
    }

    // Seeder count written as a person emoji or "Seeders: N"; no match just means "not shown".
    private fun parseSeeders(blob: String): Int? = Regex("(?:\uD83D\uDC64|seeders?[:\\s])\\s*(\\d+)", RegexOption.IGNORE_CASE)
        .find(blob)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * The provider-facing source name: the first line of the stream name, cleaned and trimmed,
     * or null when it is blank or carries no source.
     */
    internal fun parseSource(name: String): String? = name
        .lineSequence()
        .firstOrNull()
        ?.replace(Regex(""), "")
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.matches(SOURCELESS_LABEL) }

    /**
     * isNull is checked first, so a missing key or a JSON null both yield def instead of
     * optString's text form of the null. Non-string values come back as text; a numeric year of
     * 1999 becomes "1999".
     */
    internal fun str(o: JSONObject, key: String, def: String = ""): String =
        if (o.isNull(key)) def else o.optString(key, def)

    /**
     * Cutting a trailing "/manifest.json" leaves the addon root, to which the routes "/catalog",
     * "/meta" and "/stream" are appended.
     */
    fun base(addonManifestUrl: String) =
        addonManifestUrl.removeSuffix("/manifest.json").trimEnd(*charArrayOf())

    private val MRP_ID = Regex("")

    /**
     * The id is trimmed before the whole-string match, so surrounding spaces alone never make a
     * valid id fail.
     */
    internal fun isMrWorldPremiereId(id: String): Boolean = MRP_ID.matches(id.trim())

    // Accepts only a plain https base with a host and no credentials, query or fragment.
    private fun safeAddonBase(base: String): String? {
        // Returns the trimmed input string rather than a rebuilt URI, so any path on the base is
        // kept.
        val s = base.trim().trimEnd(*charArrayOf())
        // Input that URI cannot parse ends the check with null instead of throwing.
        val u = try {
            URI(s)
        } catch (_: Exception) {
            return null
        }
        // Every condition must hold. A base carrying a query such as "?key=1" is refused because
        // rawQuery is non-null, and an http base is refused by the scheme test.
        return s.takeIf {
            u.scheme.equals("https", true) &&
                !u.host.isNullOrBlank() &&
                u.userInfo == null &&
                u.rawQuery == null &&
                u.rawFragment == null
        }
    }

    /**
     * URLEncoder applies form encoding, which writes a space as "+". In a path that is not a
     * space, so it is swapped for %20: "Blade Runner" becomes "Blade%20Runner". A literal "+" in
     * the input was already encoded as %2B, so the swap leaves it alone.
     */
    private fun pathValue(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Returns null, so that no request is made, when the base fails safeAddonBase or the query is
     * blank after trimming.
     */
    internal fun mrWorldPremiereSearchUrl(base: String, query: String): String? {
        val addonBase = safeAddonBase(base) ?: return null
        // The return inside ifBlank exits mrWorldPremiereSearchUrl itself.
        val title = query.trim().ifBlank { return null }
        return "$addonBase/catalog/movie/mwp-search/search=${pathValue(title)}.json"
    }

    /**
     * A refused base or blank query yields an empty list without any network call. Rows whose id
     * does not match the premiere id pattern are dropped.
     */
    fun mrWorldPremiereSearch(base: String, query: String): List<Meta> {
        val url = mrWorldPremiereSearchUrl(base, query) ?: return emptyList()
        return catalogMetas(Net.getText(url), "movie").asSequence()
            .filter { isMrWorldPremiereId(it.id) }
            .map {
                // The catalog is movie-only, whatever type a row reports.
                it.copy(type = "movie")
            }
            .toList()
    }

    /**
     * The id is trimmed and must match the premiere pattern before any request is made.
     */
    fun mrWorldPremiereMeta(base: String, id: String): Meta? {
        val normalizedId = id.trim()
        if (!isMrWorldPremiereId(normalizedId)) return null

        val addonBase = safeAddonBase(base) ?: return null
        val path = pathValue(normalizedId)
        // metaFrom receives the trimmed id as its fallback, and takeIf then insists that the
        // parsed id equals it, so a meta for some other id gives null.
        val meta = metaFrom(Net.getText("$addonBase/meta/movie/$path.json"), "movie", normalizedId)
            ?.takeIf { it.id == normalizedId }
            ?: return null
        // The type is forced to "movie" whatever the meta reports, matching the movie-only route
        // just queried.
        return meta.copy(type = "movie")
    }

    /**
     * A null body, unparseable JSON or a missing metas array all give an empty list. Rows that are
     * not objects, or that lack the first field or a name, are skipped rather than failing the
     * whole list.
     */
    private fun catalogMetas(txt: String?, type: String): List<Meta> {
        val arr = txt?.let {
            try {
                JSONObject(it).optJSONArray("metas")
            } catch (e: Exception) {
                null
            }
        } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // optJSONObject returns null for non-object entries, which continue skips.
                val m = arr.optJSONObject(i) ?: continue
                val id = str(m, "")
                val name = str(m, "name")
                if (id.isBlank() || name.isBlank()) continue
                add(
                    Meta(
                        id = id,
                        type = str(m, "type", type),
                        name = name,
                        poster = str(m, "poster").ifBlank { null },
                        background = str(m, "background").ifBlank { null },
                        description = str(m, "description").ifBlank { null },
                        releaseInfo = str(m, "releaseInfo").ifBlank { null } ?: str(m, "year").ifBlank { null },
                        imdbRating = str(m, "imdbRating").ifBlank { null },
                    ),
                )
            }
        }
    }

    /**
     * Unlike catalogMetas, a blank name is kept here, so a caller can receive a Meta with an empty
     * name. A null body or unparseable JSON gives null.
     */
    private fun metaFrom(txt: String?, type: String, fallbackId: String): Meta? {
        val m = txt?.let {
            try {
                JSONObject(it).optJSONObject("meta")
            } catch (e: Exception) {
                null
            }
        } ?: return null
        return Meta(
            id = str(m, "", fallbackId),
            type = str(m, "type", type),
            name = str(m, "name"),
            poster = str(m, "poster").ifBlank { null },
            background = str(m, "background").ifBlank { null },
            description = str(m, "description").ifBlank { null },
            releaseInfo = str(m, "releaseInfo").ifBlank { null } ?: str(m, "year").ifBlank { null },
            imdbRating = str(m, "imdbRating").ifBlank { null },
        )
    }

    /**
     * Returns an empty list when the request fails or the body has no metas array. Each row's type
     * defaults to the requested type.
     */
    fun catalog(base: String, type: String, id: String): List<Meta> {
        val txt = Net.getText("$base/catalog/$type/$id.json") ?: return emptyList()
        val arr = JSONObject(txt).optJSONArray("metas") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                add(
                    Meta(
                        id = str(m, ""),
                        type = str(m, "type", type),
                        name = str(m, "name"),
                        poster = str(m, "poster").ifBlank { null },
                        background = str(m, "background").ifBlank { null },
                        description = str(m, "description").ifBlank { null },
                        releaseInfo = str(m, "releaseInfo").ifBlank { null } ?: str(m, "year").ifBlank { null },
                        imdbRating = str(m, "imdbRating").ifBlank { null },
                    ),
                )
            }
        }
    }

    /**
     * Returns null when the request fails or the body has no meta object. The requested id is the
     * fallback for the first field read.
     */
    fun meta(base: String, type: String, id: String): Meta? {
        val txt = Net.getText("$base/meta/$type/$id.json") ?: return null
        val m = JSONObject(txt).optJSONObject("meta") ?: return null
        return Meta(
            id = str(m, "", id),
            type = str(m, "type", type),
            name = str(m, "name"),
            poster = str(m, "poster").ifBlank { null },
            background = str(m, "background").ifBlank { null },
            description = str(m, "description").ifBlank { null },
            releaseInfo = str(m, "releaseInfo").ifBlank { null } ?: str(m, "year").ifBlank { null },
            imdbRating = str(m, "imdbRating").ifBlank { null },
        )
    }

    // Queries the addon's `top` catalog with the `search` extra.
    fun search(base: String, type: String, query: String): List<Meta> {
        // The query is form-encoded and placed inside the search extra of the top catalog path.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val txt = Net.getText("$base/catalog/$type/top/search=$encoded.json") ?: return emptyList()
        val arr = JSONObject(txt).optJSONArray("metas") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                add(
                    Meta(
                        id = str(m, ""),
                        type = str(m, "type", type),
                        name = str(m, "name"),
                        poster = str(m, "poster").ifBlank { null },
                        background = str(m, "background").ifBlank { null },
                        description = str(m, "description").ifBlank { null },
                        releaseInfo = str(m, "releaseInfo").ifBlank { null } ?: str(m, "year").ifBlank { null },
                        imdbRating = str(m, "imdbRating").ifBlank { null },
                    ),
                )
            }
        }
    }

    // Search against the enriched search service, falling back to Cinemeta's catalog search
    // when it is not configured or its answer can't be parsed.
    fun searchEnriched(type: String, query: String): List<Meta> {
        // A blank base here skips the enriched request entirely, so the Cinemeta fallback below
        // runs.
        val base = "".trimEnd(*charArrayOf())
        val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        // The adult parameter is sent only when ProfileClient.canShowAdult() allows it; otherwise
        // the query carries no adult flag at all.
        val adult = if (ProfileClient.canShowAdult()) "&adult=1" else ""
        val txt = if (base.isBlank()) null else Net.getText("$base/search/$type" + "" + encoded + adult)
        // A null body, unparseable JSON or a missing metas array all route to search() against
        // Cinemeta with the original, unencoded query.
        val arr = txt?.let {
            try {
                JSONObject(it).optJSONArray("metas")
            } catch (e: Exception) {
                null
            }
        } ?: return search(CINEMETA_BASE, type, query)
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                add(
                    Meta(
                        id = str(m, ""),
                        type = str(m, "type", type),
                        name = str(m, "name"),
                        poster = str(m, "poster").ifBlank { null },
                        background = str(m, "background").ifBlank { null },
                        description = str(m, "description").ifBlank { null },
                        releaseInfo = str(m, "releaseInfo").ifBlank { null } ?: str(m, "year").ifBlank { null },
                        imdbRating = str(m, "imdbRating").ifBlank { null },
                        hollow = if (m.isNull("hollow")) null else m.optBoolean("hollow"),
                        adult = m.optBoolean("adult", false),
                    ),
                )
            }
        }
    }

    // English metadata for a series from Cinemeta or Kitsu, resolved through the same source
    // selection episode listing uses. Returns null when the id already is a direct IMDb id or
    // no source resolves.
    fun englishMeta(id: String, title: String?): Meta? {
        // Goes through the same resolution as episodes(), so a title that cannot be resolved
        // yields null without fetching.
        val resolvedId = resolveEpisodeSource(id, title) ?: return null
        // When resolution returned the same "tt" id, the caller already holds the IMDb id, so no
        // English copy is fetched.
        if (resolvedId == id && id.startsWith("tt")) return null
        val base = if (resolvedId.startsWith("kitsu")) KITSU_META_BASE else CINEMETA_BASE
        val txt = Net.getText("$base/meta/series/$resolvedId.json") ?: return null
        return try {
            val m = JSONObject(txt).optJSONObject("meta") ?: return null
            // The Meta keeps the caller's original id rather than the resolved one, so it lines up
            // with the caller's own entries. An empty name falls back to the given title.
            Meta(
                id = id,
                type = "series",
                name = str(m, "name").ifBlank { title ?: "" },
                poster = str(m, "poster").ifBlank { null },
                background = str(m, "background").ifBlank { null },
                description = str(m, "description").ifBlank { null },
                releaseInfo = str(m, "releaseInfo").ifBlank { null },
                imdbRating = str(m, "imdbRating").ifBlank { null },
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns only usable streams, in response order, for the item at type and id. expectedTitle
     * and expectedYear feed the title-evidence filter; without an expected title no stream is
     * dropped for mismatch.
     */
    fun streams(
        base: String,
        type: String,
        id: String,
        expectedTitle: String? = null,
        expectedYear: String? = null,
    ): List<Stream> {
        val startMs = SystemClock.elapsedRealtime()
        // Both timeout arguments are passed on to Net.getText, and the retry below uses the same
        // values.
        var txt = Net.getText("$base/stream/$type/$id.json", 8000, 25000)
        // A failed first request is logged with Net.lastFailure() before the retry, so the log
        // keeps the first failure's reason.
        if (txt == null) {
            Log.w(TAG, "streams($type/$id) FAILED on ${safeBase(base)}" + "" + Net.lastFailure())
            // One retry against the fallback base, unless that is the base that just failed.
            val fallbackBase = "".trimEnd(*charArrayOf())
            // Compares the bases so that a failure on the fallback base is not repeated against
            // itself.
            if (base.trimEnd(*charArrayOf()) != fallbackBase) {
                txt = Net.getText("$fallbackBase/stream/$type/$id.json", 8000, 25000)
                Log.w(TAG, "streams($type/$id) retried on $fallbackBase -> ${txt?.length?.let { "$it bytes" } ?: "ALSO FAILED (${Net.lastFailure()})"}")
            }
        }
        // The elapsed time covers both the first request and any retry, and it is measured before
        // parsing.
        val ms = SystemClock.elapsedRealtime() - startMs
        if (txt == null) return emptyList()
        // An unreadable body and a body without a streams array are both logged with the response
        // length and give an empty list.
        val raw = runCatching { JSONObject(txt) }.getOrNull()?.optJSONArray("streams") ?: run {
            Log.w(TAG, "streams($type/$id): $ms" + "" + "${txt.length}B, but no streams array")
            return emptyList()
        }
        // These counters only feed the summary log; they have no effect on which streams are
        // returned.
        var droppedNotices = 0
        var droppedMismatch = 0
        var droppedNoUrl = 0
        val streams = buildList {
            for (i in 0 until raw.length()) {
                val s = raw.getJSONObject(i)
                val url = str(s, "url")
                // Entries with no url are dropped before any title or notice test, so they never
                // count toward the other two counters.
                if (url.isBlank()) {
                    droppedNoUrl++
                    continue
                }
                val behaviorHint = s.optJSONObject("behaviorHints")
                // Header names are kept exactly as sent and blank values are dropped. headerValue
                // therefore matches names case-sensitively, which is why both Referer spellings
                // are tried.
                val headers = behaviorHint?.optJSONObject("proxyHeaders")?.optJSONObject("request")
                    ?.let { request -> request.keys().asSequence().mapNotNull { key -> request.optString(key).takeIf { it.isNotBlank() }?.let { key to it } }.toMap() }
                    ?: emptyMap()
                val candidateFilename = behaviorHint?.let { str(it, "filename") }.orEmpty()
                val candidateName = str(s, "name")
                // The title falls back to the description, so the description can appear twice in
                // the blob and in the evidence inputs.
                val candidateTitle = str(s, "title").ifBlank { str(s, "description") }
                val candidateDescription = str(s, "description")
                val evidence = classifyTitleEvidence(expectedTitle, candidateFilename, candidateTitle, candidateDescription, expectedYear)
                // Only MISMATCH is dropped here. UNKNOWN streams are kept, but they leave
                // titleVerified false.
                if (evidence == TitleEvidence.MISMATCH) {
                    droppedMismatch++
                    continue
                }
                // Combines the declared quality with quality_height when that is positive. "4k"
                // plus 2160 gives "4k 2160", and a blank quality with 1080 gives " 1080".
                val capability = str(s, "quality").let { declared ->
                    val height = s.optInt("quality_height").takeIf { it > 0 }?.toString()
                    listOf(declared, height).filterNotNull().joinToString(" ")
                }
                // Every text heuristic below (notice, height fallback, cache, download, size,
                // tags, seeders) reads this single joined blob.
                val blob = listOf(candidateName, candidateTitle, candidateDescription, candidateFilename, capability).joinToString(" ")
                if (!isNotice(blob, url)) {
                    // titleCheckRequired is true whenever an expected title was given. A stream
                    // with UNKNOWN evidence therefore needs verification it does not have, and
                    // automaticPlayable excludes it.
                    val playable = Stream(
                        name   = candidateName,
                        title  = candidateTitle,
                        url    = url,
                        height = s.optInt("quality_height", 0).takeIf { it > 0 } ?: parseHeight(blob),
                        cached = isCached(blob),
                        downloadRequired = requiresDownload(blob),
                        titleVerified = evidence == TitleEvidence.VERIFIED,
                        titleCheckRequired = !expectedTitle.isNullOrBlank(),
                        size         = Regex("", RegexOption.IGNORE_CASE)
                                           .find(blob)?.groupValues?.getOrNull(1),
                        tags         = parseTags(blob),
                        seeders      = parseSeeders(blob),
                        source       = parseSource(candidateName) ?: str(s, "_from").ifBlank { null },
                        referrer     = headerValue(headers, "Referer", "Referrer"),
                        userAgent    = headerValue(headers, "User-Agent"),
                    )
                    add(playable)
                } else droppedNotices++
            }
        }
        // Logged at warning level even on success, reporting raw count, usable count and each drop
        // reason.
        Log.w(
            TAG,
            "streams($type/$id): $ms" + "" + "${raw.length()} raw -> ${streams.size} usable (" +
                "-$droppedNoUrl no url, -$droppedMismatch wrong title, -$droppedNotices notices) title=\"${expectedTitle.orEmpty()}\"",
        )
        return streams
    }

    /**
     * Names are tried in the order given, and the first non-blank value wins; null when none is
     * present.
     */
    internal fun headerValue(headers: Map<String, String>, vararg names: String): String? =
        names.asSequence().mapNotNull { headers[it]?.takeIf(String::isNotBlank) }.firstOrNull()

    /**
     * Lowercasing comes before NFD decomposition, which splits accented letters into a base letter
     * plus a combining mark. The replacements that follow therefore see those marks as separate
     * characters.
     */
    private fun normalizeTitle(value: String): String =
        Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()

    /**
     * Words found in RELEASE_NOISE are removed after normalization, so the comparison sees only
     * the remaining title words.
     */
    private fun cleanTitleWords(value: String): List<String> =
        normalizeTitle(value).split(*charArrayOf()).filter { it.isNotBlank() && it !in RELEASE_NOISE }

    // Compares only the title portion before the last year (or the first release marker).
    private fun releaseTitleWords(value: String): List<String> {
        // Cutting at the last RELEASE_YEAR match rather than the first keeps an earlier match
        // inside the title words. With no year match, the first RELEASE_SHAPE match is the cut
        // point; with neither, the whole label is used.
        val stripped = value.replace(BRACKETED, " ")
        val boundary = RELEASE_YEAR.findAll(stripped).lastOrNull()?.range?.first
            ?: RELEASE_SHAPE.find(stripped)?.range?.first
        return cleanTitleWords(boundary?.let { stripped.substring(0, it) } ?: stripped)
    }

    /**
     * An empty expected word list never matches. Otherwise the comparison is ordered and exact, so
     * extra, missing or reordered words fail.
     */
    private fun releaseTitleMatches(value: String, expectedWords: List<String>): Boolean =
        expectedWords.isNotEmpty() && releaseTitleWords(value) == expectedWords

    // A label counts as a release name when it is a non-generic video filename that either
    // matches the title or has readable words, or when it carries both a year and a release marker.
    internal fun looksLikeRelease(value: String, expectedWords: List<String>): Boolean {
        // A label that normalizes to nothing is never treated as a release.
        if (normalizeTitle(value).isBlank()) return false
        val titleWords = releaseTitleWords(value)
        val matchesTitle = releaseTitleMatches(value, expectedWords)
        // Computed on the cleaned title words, so a label whose only title word is generic is not
        // accepted through the filename path.
        val genericName = GENERIC_FILENAME.matches(titleWords.joinToString(" "))
        // A real filename is evidence even when its title does not match.
        if (VIDEO_EXTENSION.containsMatchIn(value) && !genericName &&
            (matchesTitle || titleWords.any { part -> part.any { it.isLetter() } })
        ) return titleWords.isNotEmpty()
        // Without the filename path, a label needs both a year match and a release marker, and it
        // must still leave some title words.
        val hasReleaseShape = RELEASE_YEAR.containsMatchIn(value) && RELEASE_SHAPE.containsMatchIn(value)
        return hasReleaseShape && titleWords.isNotEmpty()
    }

    internal fun classifyTitleEvidence(
        expectedTitle: String?,
        behaviorHintFilename: String?,
        streamTitle: String?,
        streamDescription: String?,
        expectedYear: String? = null,
    ): TitleEvidence {
        // Without a usable expected title there is nothing to compare against, so every stream
        // stays UNKNOWN.
        val expected = normalizeTitle(expectedTitle.orEmpty()).takeIf { it.isNotBlank() } ?: return TitleEvidence.UNKNOWN
        val expectedWords = normalizeTitle(expected).split(*charArrayOf()).filter { it.isNotBlank() }
        // References come from three places: the filename if it looks like a release, stream-title
        // lines whose words equal the expected words, and description lines that also carry a year
        // match. distinct removes the duplicates that appear when the title fell back to the
        // description.
        val reference = buildList {
            behaviorHintFilename?.takeIf { looksLikeRelease(it, expectedWords) }?.let(::add)
            streamTitle.orEmpty().lineSequence()
                .filter { line -> line.any(Char::isLetter) && releaseTitleWords(line) == expectedWords }
                .forEach(::add)
            streamDescription.orEmpty().lineSequence()
                .filter { line ->
                    line.any(Char::isLetter) &&
                    RELEASE_YEAR.containsMatchIn(line) &&
                    releaseTitleMatches(line, expectedWords)
                }
                .forEach(::add)
        }.distinct()
        // No reference at all means no evidence either way, so the stream is neither verified nor
        // rejected.
        if (reference.isEmpty()) return TitleEvidence.UNKNOWN
        val expectedYearValue = RELEASE_YEAR.find(expectedYear.orEmpty())?.value
        // A candidate naming a different year than the requested one does not match.
        val evidence = reference.map { candidate ->
            val titleMatches = releaseTitleMatches(candidate, expectedWords)
            val candidateYears = RELEASE_YEAR.findAll(candidate).map { it.value }.toSet()
            // The year counts against a candidate only when a year was requested and the candidate
            // names at least one year, none of them the requested one. A candidate with no year
            // passes.
            val yearMismatch = expectedYearValue != null && candidateYears.isNotEmpty() && expectedYearValue !in candidateYears
            titleMatches && !yearMismatch
        }
        // A single contradicting reference outweighs any number of matching ones: one matching
        // title line plus a filename naming another year gives MISMATCH.
        return if (evidence.any { !it }) TitleEvidence.MISMATCH else TitleEvidence.VERIFIED
    }

    /**
     * True for a marker glyph, the word "download" or "downloading" (optionally followed by
     * "first" or "required"), or "not cached", "not-cached", "notcached" or "uncached" wording.
     */
    internal fun requiresDownload(blob: String): Boolean =
        Regex("\u2b07|\\bdownload(?:ing)?(?:\\s+first|\\s+required)?\\b|\\b(?:not[ -]?cached|uncached)\\b", RegexOption.IGNORE_CASE).containsMatchIn(blob)

    /**
     * A download marker overrides every cached marker, so a blob saying "cached" and "download
     * required" counts as not cached.
     */
    private fun isCached(blob: String): Boolean {
        if (requiresDownload(blob)) return false
        return Regex("\u26a1|\\bcached\\b|\\binstant\\b|\\[RD", RegexOption.IGNORE_CASE).containsMatchIn(blob)
    }

    /**
     * Either the text blob matching a notice phrase or the url matching a notice pattern marks the
     * entry as a notice.
     */
    private fun isNotice(blob: String, url: String): Boolean {
        if (NOTICE_PHRASE.containsMatchIn(blob)) return true
        return NOTICE_URL.containsMatchIn(url)
    }

    // Drops streams above maxHeight (unknown height 0 passes), then orders them: no download
    // needed, cached, lower codec penalty, higher resolution, verified title, known source,
    // more seeders, name.
    fun rankPlayable(streams: List<Stream>, maxHeight: Int = 1080): List<Stream> {
        // A height of 0 means parseHeight found nothing, and such streams pass regardless of
        // maxHeight.
        val allowed = streams.filter { it.height == 0 || it.height <= maxHeight }
        if (allowed.isEmpty()) return emptyList()
        // Boolean keys sort false first, so streams needing no download and cached streams come
        // first. Codec penalty outranks resolution: a cached 2160 stream with penalty 100 sorts
        // after a cached 720 stream with penalty 0, whatever their seeder counts.
        return allowed.sortedWith(
            compareBy<Stream> { it.downloadRequired }
                .thenBy { !it.cached }
                .thenBy { codecPenalty(it) }
                .thenByDescending { it.height }
                .thenByDescending { it.titleVerified }
                .thenBy { it.source == null }
                .thenByDescending { it.seeders ?: 0 }
                .thenBy { it.name },
        )
    }

    // The stream auto-play would pick, or null if none passes the auto-play gate.
    fun pickPlayable(streams: List<Stream>, maxHeight: Int = 1080): Stream? =
        automaticPlayable(streams, maxHeight).firstOrNull()

    // Ranked streams minus downloads, oversized files and titles that needed but lack verification.
    fun automaticPlayable(streams: List<Stream>, maxHeight: Int = 1080): List<Stream> = rankPlayable(streams, maxHeight).filter {
        // A size that sizeGb reads as 16.2 is dropped. A size it cannot read counts as 0 and
        // passes.
        !it.downloadRequired &&
            (sizeGb(it.size) ?: 0.0) <= MAX_SANE_GB &&
            (!it.titleCheckRequired || it.titleVerified)
    }

    // Stream.size is a free-form label; converts it to gigabytes, or null when it can't be read.
    internal fun sizeGb(raw: String?): Double? {
        // A null or unmatched label gives null, which automaticPlayable treats as passing.
        val m = Regex("", RegexOption.IGNORE_CASE).find(raw ?: return null) ?: return null
        val n = m.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return null
        // Group 1 must parse as a double. Group 2 decides whether that number is divided by 1024
        // or returned as is.
        return if (m.groupValues[2].equals("", true)) n / 1024.0 else n
    }

    // Ids whose episode list can be fetched directly from Cinemeta or Kitsu.
    fun episodesSupported(id: String) = id.startsWith("tt") || id.startsWith("kitsu")

    /** Resolves a title to Cinemeta's IMDb id by exact normalized title, preferring the expected year. */
    fun resolveCinemetaId(type: String, title: String, expectedYear: String? = null): String? {
        // Any type other than "movie" is looked up in Cinemeta's series catalog.
        val imdbType = if (type == "movie") "movie" else "series"
        val expected = title.trim()
        if (expected.isBlank()) return null
        // The requested year is part of the key, so the same title asked for with different years
        // is cached separately.
        val cacheKey = imdbType + "" + normalizeTitle(expected) + "" + expectedYear.orEmpty()
        // containsKey rather than a null check lets a cached "not found" return without a new
        // request.
        synchronized(cinemetaIdCache) { if (cinemetaIdCache.containsKey(cacheKey)) return cinemetaIdCache[cacheKey] }
        val encoded = URLEncoder.encode(expected, "UTF-8").replace("+", "%20")
        val result = try {
            val text = Net.getText("$CINEMETA_BASE/catalog/$imdbType/top/search=$encoded.json")
            // A failed request returns from the function here, before the cache write, so it is
            // retried next time. A parse exception is caught below, and its null result is cached.
            val metas = text?.let { JSONObject(it).optJSONArray("metas") } ?: return null
            val matchingCandidates = buildList {
                for (index in 0 until metas.length()) {
                    val candidate = metas.optJSONObject(index) ?: continue
                    val candidateId = str(candidate, "")
                    // Only ids starting with "tt" whose normalized name exactly equals the
                    // normalized query are kept; partial matches are ignored.
                    if (candidateId.startsWith("tt") &&
                        normalizeTitle(str(candidate, "name")) == normalizeTitle(expected)
                    ) add(candidate)
                }
            }
            val requestedYear = RELEASE_YEAR.find(expectedYear.orEmpty())?.value
            // The first exact-title match that mentions the requested year in releaseInfo (or
            // year) wins. If none mentions it, the first exact-title match is still returned.
            val chosen = if (requestedYear != null) {
                matchingCandidates.firstOrNull {
                    val yearText = str(it, "releaseInfo").ifBlank { str(it, "year") }
                    RELEASE_YEAR.findAll(yearText).any { match -> match.value == requestedYear }
                } ?: matchingCandidates.firstOrNull()
            } else {
                matchingCandidates.firstOrNull()
            }
            chosen?.let { str(it, "") }
        } catch (_: Exception) {
            null
        }
        // Caches the chosen id, or null when no candidate matched or parsing failed.
        synchronized(cinemetaIdCache) { cinemetaIdCache[cacheKey] = result }
        return result
    }

    // Title -> resolved id caches; a null value records a lookup that found nothing.
    private val kitsuIdCache = mutableMapOf<String, String?>()
    /**
     * Both caches are unbounded maps keyed by strings. Each read and write synchronizes on the map
     * being used.
     */
    private val cinemetaIdCache = mutableMapOf<String, String?>()

    // Determines which id has an episode list for this title: the id itself when Cinemeta or
    // Kitsu can take it, otherwise a Kitsu search for anime-style ids or a Cinemeta lookup.
    fun resolveEpisodeSource(id: String, title: String?): String? {
        // Ids Cinemeta or Kitsu can serve directly are returned as is, with no lookup and no
        // caching.
        if (episodesSupported(id)) return id
        // A blank or missing title ends resolution with null, since both searches need it.
        val resolvedTitle = title?.trim().orEmpty().ifBlank { return null }
        // These prefixes are matched case-insensitively and route to the Kitsu search; every other
        // id goes to the Cinemeta lookup.
        if (id.startsWith("animeflv", true) || id.startsWith("", true) ||
            id.startsWith("anilist", true) || id.startsWith("anidb", true)
        ) {
            // Keyed by the trimmed title as given, not by a normalized form, so differently cased
            // titles are cached separately.
            synchronized(kitsuIdCache) { if (kitsuIdCache.containsKey(resolvedTitle)) return kitsuIdCache[resolvedTitle] }
            val url = "$KITSU_META_BASE/catalog/series/kitsu-anime-list/search=" +
                URLEncoder.encode(resolvedTitle, "UTF-8").replace("+", "%20") + ".json"
            val result = try {
                // A failed request or an unreadable answer is not cached, so the next lookup tries again.
                val arr = JSONObject(Net.getText(url) ?: return null).optJSONArray("metas")
                val candidateIds = buildList {
                    if (arr != null) {
                        // getJSONObject throws on a non-object row, and that exception reaches the
                        // catch below.
                        for (i in 0 until arr.length()) add(str(arr.getJSONObject(i), ""))
                    }
                }
                // The first candidate id starting with "kitsu" wins; the result is null if none
                // does.
                candidateIds.firstOrNull { it.startsWith("kitsu") }
            } catch (_: Exception) {
                // Returning from the catch skips the cache write, so parse failures are not
                // remembered.
                return null
            }
            // Only a completed search reaches this write, and the cached value may be null when no
            // Kitsu id came back.
            synchronized(kitsuIdCache) { kitsuIdCache[resolvedTitle] = result }
            return result
        }
        // No year is passed, so Cinemeta picks the first exact-title series match.
        return resolveCinemetaId("series", resolvedTitle)
    }

    // Fetches a series' episode list from its meta route. Returns null when no source resolves,
    // the request fails or there is no videos array.
    fun episodes(id: String, title: String? = null): List<Episode>? {
        // An id that cannot be resolved yields null, as opposed to an empty list for a series with
        // no usable videos.
        val resolvedId = resolveEpisodeSource(id, title) ?: return null
        val base = if (resolvedId.startsWith("kitsu")) KITSU_META_BASE else CINEMETA_BASE
        val txt = Net.getText("$base/meta/series/$resolvedId.json") ?: return null
        val videos = try {
            JSONObject(txt).optJSONObject("meta")?.optJSONArray("videos")
        } catch (e: Exception) {
            null
        } ?: return null
        return buildList {
            for (i in 0 until videos.length()) {
                // Video entries are read with getJSONObject, so a non-object entry throws to the
                // caller.
                val v = videos.getJSONObject(i)
                val epId = str(v, "")
                // Entries without an id are skipped. The episode number falls back to "number" and
                // then to 0, and the season falls back to 0.
                if (epId.isBlank()) continue
                add(
                    Episode(
                        id        = epId,
                        season    = v.optInt("season", 0),
                        episode   = v.optInt("episode", v.optInt("number", 0)),
                        title     = str(v, "name").ifBlank { str(v, "title").ifBlank { "Episode" } },
                        thumbnail = str(v, "thumbnail").ifBlank { null },
                        overview  = str(v, "overview").ifBlank { str(v, "description").ifBlank { null } },
                        released  = str(v, "released").ifBlank { str(v, "firstAired").ifBlank { null } },
                    ),
                )
            }
        }
    }

    // Groups a flat episodes() result into [season -> episodes] buckets, sorted by season
    // number and by episode number within each season.
    fun groupBySeason(episodes: List<Episode>): List<Pair<Int, List<Episode>>> = episodes
        .groupBy { it.season }
        .toSortedMap()
        .map { (season, eps) -> season to eps.sortedBy { it.episode } }

    /**
     * Branches are tried from the highest height down, so a blob naming two resolutions reports
     * the higher one. 0 means unknown, which rankPlayable lets through any height cap.
     */
    internal fun parseHeight(s: String): Int = when {
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(s) -> 2160
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(s) -> 1080
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(s) -> 720
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(s) -> 480
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(s) -> 360
        else -> 0
    }

    /**
     * Reads the name, title and tags, so a stream that parseTags tagged "HEVC" is penalized even
     * when its name never says so.
     */
    internal fun codecPenalty(x: Stream): Int {
        val t = (x.name + " " + x.title + " " + x.tags.joinToString(" ")).lowercase()
        // Penalties add up: an HEVC release that also matches the dub pattern scores 1 + 100 =
        // 101.
        var p = 0
        if (Regex("").containsMatchIn(t)) p += 10
        if (Regex("").containsMatchIn(t)) p += 2
        if (Regex("x265|hevc|h\\.?265").containsMatchIn(t)) p += 1
        // Dubbed releases rank far behind the rest.
        if (Regex("\\brus\\b|russian|\\bita\\b|italian|latino|french").containsMatchIn(t)) p += 100
        return p
    }

    // One /meta/ fetch parsed for the trailer id, cast, directors, genres and runtime.
    // Any network or parse failure yields null.
    fun extras(id: String, title: String?, type: String): Extras? {
        // Movies use their id directly. Series try resolveEpisodeSource and keep the original id
        // when it returns null.
        val resolved = if (type == "movie") id else (resolveEpisodeSource(id, title) ?: id)
        val metaType = if (type == "movie") "movie" else "series"
        val base = if (resolved.startsWith("kitsu")) KITSU_META_BASE else CINEMETA_BASE
        val txt = Net.getText("$base/meta/$metaType/$resolved.json") ?: return null
        return try {
            val m = JSONObject(txt).optJSONObject("meta") ?: return null
            // The trailer id is read from the first trailerStreams entry, and if that is blank,
            // from the first trailers entry's source. Cast is capped at six names and genres at
            // three.
            Extras(
                ytId = m.optJSONArray("trailerStreams")?.optJSONObject(0)
                    ?.let { str(it, "") }?.ifBlank { null }
                    ?: m.optJSONArray("trailers")?.optJSONObject(0)
                        ?.let { str(it, "source") }?.ifBlank { null },
                cast = strList(m, "cast").take(6),
                directors = strList(m, "director"),
                genres = strList(m, "genres").take(3),
                runtime = str(m, "runtime").ifBlank { null },
            )
        } catch (_: Exception) {
            // Any JSON error while reading the meta gives null rather than partial extras.
            null
        }
    }

    /**
     * Blank entries and the literal text "null" are dropped, since optString renders a JSON null
     * that way.
     */
    private fun strList(o: JSONObject, key: String): List<String> =
        o.optJSONArray(key)?.let { a ->
            (0 until a.length())
                .map { a.optString(it) }
                .filter { it.isNotBlank() && it != "null" }
        } ?: emptyList()

    // Whether YouTube's oEmbed endpoint answers for this video id.
    fun trailerEmbeddable(ytId: String): Boolean =
        Net.getText(
            "https://www.youtube.com/oembed?format=json&url=" +
                URLEncoder.encode("https://www.youtube.com/watch?v=$ytId", "UTF-8"),
        ) != null

    // Asks the trailer endpoint first and returns its answer (or null when blank); only when it
    // can't be reached falls back to extras()' trailer id, if YouTube still serves it.
    fun trailer(id: String, title: String?, type: String): String? {
        // Resolution matches extras(), so both trailer sources look up the same id.
        val resolved = if (type == "movie") id else (resolveEpisodeSource(id, title) ?: id)
        val metaType = if (type == "movie") "movie" else "series"
        val base = "".trimEnd(*charArrayOf())
        // The fallback is used only when this request returns null. Any answer, even one with no
        // usable key, returns here without trying extras().
        Net.getText("$base/trailer/$metaType/${URLEncoder.encode(resolved, "UTF-8").replace("+", "%20")}")
            ?.let {
                // An unparseable answer becomes "", which is returned as null.
                val k = try { str(JSONObject(it), "") } catch (_: Exception) { "" }
                return k.ifBlank { null }
            }
        // The extras trailer id is returned only if trailerEmbeddable confirms it through
        // YouTube's oEmbed endpoint; otherwise the result is null.
        extras(id, title, type)?.ytId?.let { if (trailerEmbeddable(it)) return it }
        return null
    }

    /**
     * Built by catalog, search, searchEnriched, meta, metaFrom and englishMeta. Only
     * searchEnriched sets hollow and adult; the other builders leave their defaults.
     */
    data class Meta(
        val id: String, val type: String, val name: String,
        val poster: String?, val background: String? = null,
        val description: String? = null, val releaseInfo: String? = null,
        val imdbRating: String? = null,
        // Row-integrity flag from the enriched search; absent from ordinary Cinemeta metadata.
        val hollow: Boolean? = null,
        // True when the upstream catalog marked the row adult.
        val adult: Boolean = false,
        val trailerUrl: String? = null,
        val streamsByQuality: Map<String, String>? = null,
    )

    /**
     * A height of 0 means unknown. cached, downloadRequired, titleVerified, height, source,
     * seeders and name drive rankPlayable's order, and titleCheckRequired with size feeds the
     * automaticPlayable gate.
     */
    data class Stream(
        val name: String,
        val title: String,
        val url: String,
        val height: Int,
        val cached: Boolean = false,
        val downloadRequired: Boolean = false,
        val titleVerified: Boolean = false,
        val titleCheckRequired: Boolean = false,
        val size: String? = null,
        val tags: List<String> = emptyList(), // source-quality tags (DV, Atmos...)
        val seeders: Int? = null,
        val source: String? = null,
        // From behaviorHints.proxyHeaders.request, when the addon sends them.
        val referrer: String? = null,
        val userAgent: String? = null,
    )

    /**
     * Season and episode default to 0 when the meta service leaves them out, and groupBySeason
     * buckets by that season value.
     */
    data class Episode(
        val id: String,
        val season: Int,
        val episode: Int,
        val title: String,       // "name", falling back to "title", then a placeholder
        val thumbnail: String?,
        val overview: String?,
        val released: String?,   // raw string as the meta service sends it
    )

    /**
     * VERIFIED means every reference matched title and year. UNKNOWN means there was no expected
     * title or no usable reference. MISMATCH means at least one reference contradicted the
     * expected title or year.
     */
    enum class TitleEvidence {
        VERIFIED,
        UNKNOWN,
        MISMATCH,
    }

    // Per-title extras: trailer id + credits. ytId is the bare YouTube id or null.
    data class Extras(
        val ytId: String?,
        val cast: List<String>,
        val directors: List<String>,
        val genres: List<String>,
        val runtime: String?,
    )
}
