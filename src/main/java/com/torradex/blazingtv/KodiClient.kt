/*
 * Talks to a Kodi bridge over blocking HTTP GET requests that return JSON, and turns its add-on
 * lists, directory listings, stream resolutions and repository listings into data classes; install
 * and uninstall requests are POSTed with a device token to a separate server base instead.
 * Directory browsing feeds homeSections, which sorts items into home rows by media type and word
 * patterns under a shared time budget and keeps the rows in a lock-guarded cache. Resolution sends
 * the bridge's path and properties through normalizeResolved, which splits out piped headers, live
 * flags, MIME type and DRM license data. resolveCandidates runs several resolve attempts in order
 * and merges the ones that share a URL and headers.
 */
package com.torradex.blazingtv

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Kodi bridge: add-on browsing, stream resolution, repository
 * browsing and install requests.
 *
 * Blocking HttpURLConnection calls; run off the main thread.
 */
object KodiClient {

    /**
     * Cached home rows are reused for ten minutes, and only while the cache key still matches.
     */
    private const val HOME_CACHE_MS = 600_000L
    /**
     * Wall-clock budget for one discovery pass in homeSections; add-ons and folder expansions stop
     * once less than 750 ms of it remains.
     */
    private const val HOME_DISCOVERY_BUDGET_MS = 12_000L
    /**
     * Upper bound for one home browse request; browseForHome uses the smaller of this and the time
     * left.
     */
    private const val HOME_REQUEST_BUDGET_MS = 3_000L
    /**
     * Selection indexes sent as the __select query parameter; only the fresh choice gets the long
     * run timeout.
     */
    private const val MAD_TITAN_CACHE_CHOICE = 0
    private const val MAD_TITAN_CONNECT_TIMEOUT_MS = 2_000
    /**
     * Kodi-side run limits in seconds; the HTTP read timeout adds RESOLVE_HTTP_GRACE_MS on top of
     * them.
     */
    private const val MAD_TITAN_FAST_TIMEOUT_SECONDS = 6
    private const val MAD_TITAN_FRESH_CHOICE = 1
    private const val MAD_TITAN_FRESH_TIMEOUT_SECONDS = 38
    /**
     * Counts only folders whose expansion gave at least one usable child item.
     */
    private const val MAX_EXPANDED_FOLDERS_PER_ADDON = 3
    /**
     * Entries beyond this per section are dropped silently by the local add helper.
     */
    private const val MAX_HOME_ITEMS_PER_SECTION = 30
    private const val MAX_KODI_CANDIDATES = 2
    /**
     * Extra milliseconds the socket read waits beyond the Kodi-side run, so the bridge's own
     * timeout reply can still arrive.
     */
    private const val RESOLVE_HTTP_GRACE_MS = 2_000

    /**
     * Add-ons in this list are browsed first for home rows, in this order; all others follow,
     * sorted by lowercase name.
     */
    private val HOME_FAST_ADDONS = listOf(
        "plugin.audio.somafm", "plugin.video.nightwing", "plugin.video.tvfree", "plugin.video.madtitansports",
    )

    /**
     * One installed add-on as the bridge lists it; kind falls back to "Add-on", icon is null when
     * blank or the literal text "null", and provides keeps only non-blank entries.
     */
    data class Addon(
        val id: String,
        val name: String,
        val version: String,
        val runnable: Boolean,
        val kind: String,
        val summary: String,
        val icon: String?,
        val provides: List<String> = emptyList(),
    )
    /**
     * One directory entry; url falls back to path, year is null unless positive, and genres come
     * from either a JSON array or a comma- or slash-separated string.
     */
    data class Item(
        val label: String,
        val url: String,
        val isFolder: Boolean,
        val isPlayable: Boolean,
        val plot: String?,
        val thumb: String?,
        val mediaType: String? = null,
        val year: Int? = null,
        val genres: List<String> = emptyList(),
    )

    /**
     * For a non-2xx reply items is empty and error defaults to "addon error"; on success error,
     * reason, contentType and category are null when blank.
     */
    data class BrowseResult(
        val items: List<Item>,
        val error: String?,
        val needsUserInput: Boolean,
        val missingDependencies: List<String>,
        val reason: String?,
        val fatal: Boolean,
        val contentType: String? = null,
        val category: String? = null,
    )

    /**
     * Declaration order is also the order of the rows in the map homeSections returns, because the
     * accumulator is built from entries and mapValues and filterValues keep that order.
     */
    enum class HomeSection(val rowTitle: String) {
        MOVIES("More Movies"), SERIES("More TV Shows"), ANIME("More Anime"),
        LIVE("Live TV"), MUSIC("Music & Radio"),
    }

    data class HomeEntry(val addonId: String, val addonName: String, val item: Item)

    /**
     * key joins sorted id@version pairs with the adult flag; savedAt is compared against
     * HOME_CACHE_MS.
     */
    private data class HomeCache(
        val key: String,
        val savedAt: Long,
        val sections: Map<HomeSection, List<HomeEntry>>,
    )

    /**
     * Reads and writes both happen under homeCacheLock; the field is replaced whole, never changed
     * in place.
     */
    @Volatile private var homeCache: HomeCache? = null
    private val homeCacheLock = Any()

    fun base(ctx: Context): String = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
        .getString("kodiBase", null).let { if (it.isNullOrBlank()) "" else it }.trimEnd('/')

    /**
     * Null means the request or JSON parse failed; a reply without an addons array gives an empty
     * list. The HTTP status is not checked here.
     */
    fun addons(ctx: Context): List<Addon>? {
        val (_, o) = getJson("${base(ctx)}/addons") ?: return null
        val arr = o.optJSONArray("addons") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            Addon(
                a.optString(""),
                KodiText.clean(a.optString("name")).ifBlank { a.optString("") },
                a.optString("version"), a.optBoolean("runnable"),
                a.optString("kind").ifBlank { "Add-on" }, KodiText.clean(a.optString("summary")),
                a.optString("icon").takeIf { it.isNotBlank() && it != "null" },
                a.optJSONArray("provides")?.let { p -> (0 until p.length()).mapNotNull { k -> p.optString(k).takeIf { s -> s.isNotBlank() } } } ?: emptyList(),
            )
        }
    }

    /**
     * List an add-on plugin directory. `error` carries the add-on's own
     * message when it reports one.
     */
    fun browse(
        ctx: Context,
        addonId: String,
        path: String,
        query: String,
        runTimeoutSeconds: Int = 90,
        connectTimeoutMs: Int = 8000,
        readTimeoutMs: Int = 120000,
    ): BrowseResult? {
        // Clamped to 1..90 seconds and sent to the bridge as the Kodi-side run limit, separate
        // from the socket timeouts.
        val timeout = runTimeoutSeconds.coerceIn(1, 90)
        val (status, o) = getJson(
            "${base(ctx)}/addons/${enc(addonId)}/browse?path=${enc(path)}&query=${enc(query)}&timeout=$timeout",
            connectTimeoutMs, readTimeoutMs,
        ) ?: return null
        // getJson still parses error bodies, so the add-on's error, reason and fatal flag reach
        // the caller; needsUserInput is false and missingDependencies empty in this case.
        if (status !in 200..299) {
            return BrowseResult(
                emptyList(), o.optString("error").ifBlank { "addon error" },
                false, emptyList(), o.optString("reason").takeIf { it.isNotBlank() },
                o.optBoolean("fatal"),
            )
        }
        val items = o.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).map { i ->
                val v = arr.getJSONObject(i)
                val props = v.optJSONObject("properties")
                // The IsPlayable key and its "true" value are both matched ignoring case; no
                // properties object means not playable.
                val playable = props?.keys()?.asSequence()?.any { key ->
                    key.equals("IsPlayable", true) && props.optString(key).equals("true", true)
                } ?: false
                val art = v.optJSONObject("")
                val info = v.optJSONObject("info")
                // genre may arrive as a JSON array or as one string; the array path drops blank
                // entries and the string path splits on commas and slashes, then trims.
                val genre = info?.opt("genre")
                Item(
                    KodiText.clean(v.optString("label")).ifBlank { v.optString("path").ifBlank { "Untitled" } },
                    v.optString("url").ifBlank { v.optString("path") },
                    v.optBoolean("isFolder"), playable,
                    KodiText.clean(info?.optString("plot").orEmpty()).takeIf { it.isNotBlank() },
                    art?.let { a -> a.optString("thumb").ifBlank { a.optString("icon") }.takeIf { it.isNotBlank() } },
                    info?.optString("mediatype")?.takeIf { it.isNotBlank() },
                    info?.optInt("year")?.takeIf { it > 0 },
                    when (genre) {
                        is JSONArray -> (0 until genre.length()).mapNotNull {
                            genre.optString(it).takeIf(String::isNotBlank)
                        }
                        is String -> genre.split(",", "/").map(String::trim).filter(String::isNotBlank)
                        else -> emptyList()
                    },
                )
            }
        } ?: emptyList()
        // A 2xx reply can still carry an add-on error alongside its items.
        return BrowseResult(
            items,
            o.optString("error").takeIf { it.isNotBlank() },
            o.optBoolean("needsUserInput"),
            o.optJSONArray("missingDependencies")?.let { arr -> (0 until arr.length()).map(arr::optString) }
                ?: emptyList(),
            o.optString("reason").takeIf { it.isNotBlank() },
            o.optBoolean("fatal"),
            o.optString("contentType").takeIf { it.isNotBlank() },
            KodiText.clean(o.optString("category")).takeIf { it.isNotBlank() },
        )
    }

    /**
     * Example: with 12,000 ms left the budget is 3,000, giving a 3 s run, 1,500 ms connect and
     * 4,500 ms read; with 400 ms left the floor raises it to 750, giving a 1 s run, 750 ms connect
     * and 2,250 ms read, so a call can run past the overall deadline.
     */
    private fun browseForHome(
        ctx: Context, addonId: String, path: String, query: String, remainingMs: Long,
    ): BrowseResult? {
        val budgetMs = minOf(HOME_REQUEST_BUDGET_MS, remainingMs).coerceAtLeast(750L)
        return browse(
            ctx, addonId, path, query,
            runTimeoutSeconds = (budgetMs / 1_000L).toInt().coerceAtLeast(1),
            connectTimeoutMs = minOf(1_500L, budgetMs).toInt(),
            readTimeoutMs = (budgetMs + 1_500L).toInt(),
        )
    }

    /**
     * Build home rows from add-on catalog content. Each item is classified on
     * its own and falls back to the section of its add-on; items that fit no
     * section are skipped.
     */
    fun homeSections(
        ctx: Context, addons: List<Addon>, allowAdult: Boolean,
    ): Map<HomeSection, List<HomeEntry>> {
        // Keeps runnable add-ons that provide video or audio, or whose kind contains Video, Music
        // or Audio ignoring case.
        val candidates = addons
            .filter { addon ->
                addon.runnable && (addon.provides.any { value ->
                    value.equals("video", true) || value.equals("audio", true)
                } || listOf("Video", "Music", "Audio").any { marker -> addon.kind.contains(marker, true) })
            }
            .sortedWith(compareBy({ HOME_FAST_ADDONS.indexOf(it.id).let { index -> if (index < 0) Int.MAX_VALUE else index } }, { it.name.lowercase(Locale.ROOT) }))
        val cacheKey = candidates.sortedBy { it.id }.joinToString("|") {
            "${it.id}@${it.version}"
        } + ":adult=$allowAdult"
        // The lock is released before any network work, so two concurrent calls that miss the
        // cache both run discovery and the later one's result overwrites the earlier.
        synchronized(homeCacheLock) {
            homeCache?.takeIf { it.key == cacheKey && System.currentTimeMillis() - it.savedAt < HOME_CACHE_MS }
                ?.let { return it.sections }
        }

        val accumulator = HomeSection.entries.associateWith { mutableListOf<HomeEntry>() }
        // One deadline is shared by all add-ons and folder expansions of this pass.
        val deadline = System.currentTimeMillis() + HOME_DISCOVERY_BUDGET_MS

        fun add(section: HomeSection, entry: HomeEntry) {
            val target = accumulator.getValue(section)
            if (target.size < MAX_HOME_ITEMS_PER_SECTION) target += entry
        }

        for (addon in candidates) {
            val remainingAddon = deadline - System.currentTimeMillis()
            // Later add-ons in the sorted order are the ones left out when time runs short.
            if (remainingAddon < 750L) break
            // A failed request or an empty root listing skips the add-on without ending the pass.
            val result = browseForHome(ctx, addon.id, "/", "", remainingAddon) ?: continue
            if (result.items.isEmpty()) continue
            // Classified with no item, so only the listing's content type and category and the
            // add-on's identity decide this fallback section.
            val uniformSection = classifySection(addon, null, result.contentType, result.category)
            var expandedFolders = 0
            for (item in result.items) {
                // The adult check covers the add-on name as well, so one adult word in that name
                // hides all of its items.
                if (!allowAdult && looksAdult("${addon.name} ${item.label} ${item.plot.orEmpty()}")) continue
                if (looksLikeInternalMenu(item.label)) continue
                // The item's own section wins, then the add-on-wide one; an item with neither is
                // left out.
                val section = classifySection(addon, item, result.contentType, result.category) ?: uniformSection ?: continue
                val child = parsePluginUrl(item.url)
                // Expand a few child folders per add-on while the budget allows; the folder label
                // helps classify their items. Past the budget a folder is added as it is.
                val remainingFolder = deadline - System.currentTimeMillis()
                if (item.isFolder && child != null && expandedFolders < MAX_EXPANDED_FOLDERS_PER_ADDON && remainingFolder >= 750L) {
                    val folder = browseForHome(ctx, child.addonId, child.path, child.query, remainingFolder)
                    // Children get the same internal-menu filter, and the adult check here also
                    // includes the parent folder's label.
                    val safeFolderItems = folder?.items.orEmpty().filter { candidate ->
                        !looksLikeInternalMenu(candidate.label) &&
                            (allowAdult || !looksAdult("${addon.name} ${item.label} ${candidate.label} ${candidate.plot.orEmpty()}"))
                    }
                    // When expansion fails or leaves nothing, the folder itself falls through and
                    // is added as a single entry.
                    if (safeFolderItems.isNotEmpty()) {
                        expandedFolders += 1
                        for (candidate in safeFolderItems) {
                            // Each child is classified with the folder's content type and the
                            // parent label as context, and falls back to the parent folder's
                            // section.
                            add(
                                classifySection(addon, candidate, folder?.contentType, item.label) ?: section,
                                HomeEntry(addon.id, addon.name, candidate),
                            )
                        }
                        // The expanded folder itself is not added, only its children.
                        continue
                    }
                }
                add(section, HomeEntry(addon.id, addon.name, item))
            }
        }
        // Sections with no entries are left out of the result, so callers can see fewer rows than
        // HomeSection has.
        val sections = accumulator.mapValues { (_, entries) -> entries.toList() }.filterValues { it.isNotEmpty() }
        // Only a populated result is cached.
        if (sections.isNotEmpty()) {
            synchronized(homeCacheLock) {
                homeCache = HomeCache(cacheKey, System.currentTimeMillis(), sections)
            }
        }
        return sections
    }

    /**
     * Media type decides first; then words from the item's label, plot, parent label and content
     * type; then the add-on's id, name, summary and kind. Example: mediatype "episode" gives
     * SERIES whatever the words say, while a label "Premier League Live" with no media type gives
     * LIVE.
     */
    internal fun classifySection(
        addon: Addon,
        item: Item?,
        contentType: String?,
        parentLabel: String?,
    ): HomeSection? {
        val media = item?.mediaType.orEmpty().lowercase(Locale.ROOT)
        when (media) {
            "movie" -> return HomeSection.MOVIES
            "tvshow", "season", "episode" -> return HomeSection.SERIES
            "song", "album", "artist", "musicvideo" -> return HomeSection.MUSIC
        }
        // Lowercased because the section patterns are written in lowercase and carry no
        // ignore-case option.
        val itemText = listOf(item?.label.orEmpty(), item?.plot.orEmpty(), parentLabel.orEmpty(), contentType.orEmpty())
            .joinToString(" ").lowercase(Locale.ROOT)
        itemText.classifyWords()?.let { return it }
        val identity = listOf(addon.id, addon.name, addon.summary, addon.kind)
            .joinToString(" ").lowercase(Locale.ROOT)
        return identity.classifyWords()
    }

    /**
     * The section patterns match whole words only, through the \b anchors, so "lively" does not
     * count as "live".
     */
    private val LIVE_WORDS = Regex("""\b(live|sports?|channels?|iptv|football|basketball|hockey|baseball)\b""")
    private val ANIME_WORDS = Regex("""\b(anime|manga|otaku|crunchyroll)\b""")
    private val SERIES_WORDS = Regex("""\b(tv ?shows?|television|series|episodes?|seasons?)\b""")
    private val MOVIE_WORDS = Regex("""\b(movies?|films?|cinema|theatrical|horror|comedy|drama)\b""")
    private val MUSIC_WORDS = Regex("""\b(music|radio|audio|songs?|albums?|artists?|stations?)\b""")
    /**
     * Labels that look like add-on utility entries rather than content, matched ignoring case and
     * used to skip items on the home rows.
     */
    private val INTERNAL_MENU_WORDS = Regex(
        """\b(settings?|tools?|authorize|authentication|login|log in|accounts?|configure|search|downloads?|favorites?|favourites?|history|clear cache|maintenance|trakt)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val ADULT_WORDS = Regex("""\b(adult|xxx|porn|hentai|18\+)\b""", RegexOption.IGNORE_CASE)

    /**
     * The first matching pattern wins, so "live music radio" gives LIVE, and "anime series" gives
     * ANIME rather than SERIES.
     */
    private fun String.classifyWords(): HomeSection? = when {
        LIVE_WORDS.containsMatchIn(this) -> HomeSection.LIVE
        ANIME_WORDS.containsMatchIn(this) -> HomeSection.ANIME
        SERIES_WORDS.containsMatchIn(this) -> HomeSection.SERIES
        MOVIE_WORDS.containsMatchIn(this) -> HomeSection.MOVIES
        MUSIC_WORDS.containsMatchIn(this) -> HomeSection.MUSIC
        else -> null
    }

    private fun looksLikeInternalMenu(label: String): Boolean =
        INTERNAL_MENU_WORDS.containsMatchIn(label)

    private fun looksAdult(text: String): Boolean = ADULT_WORDS.containsMatchIn(text)

    /** Absolute artwork URL; bridge-relative paths are resolved against [base]. */
    fun artworkUrl(ctx: Context, raw: String?): String? {
        // The literal text "null" counts as missing; a relative value without a leading slash
        // gives null. Example: "/image/abc" becomes base plus "/image/abc".
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value == "null") return null
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("/") -> base(ctx) + value
            else -> null
        }
    }

    /**
     * A playable media URL plus any request headers (Kodi pipes them as
     * `url|h=v&...`) and optional DRM data.
     */
    data class Resolved(
        val url: String,
        val mimetype: String?,
        val headers: Map<String, String> = emptyMap(),
        /** True for Kodi realtime streams and live or timeshift stream modes. */
        val isLive: Boolean = false,
        /** Normalized DRM name, or null when none is recognized. */
        val drmScheme: String? = null,
        val licenseUrl: String? = null,
        val licenseHeaders: Map<String, String> = emptyMap(),
    )
    /**
     * Unlike browse, any non-2xx reply, missing resolved object or blank path gives null, so error
     * details are not passed on.
     */
    fun resolve(
        ctx: Context,
        addonId: String,
        path: String,
        query: String,
        selection: Int? = null,
        runTimeoutSeconds: Int = 90,
        connectTimeoutMs: Int = 8000,
        readTimeoutMs: Int = 120000,
    ): Resolved? {
        /**
         * A selection rewrites the query's __select parameter before it is encoded.
         */
        val q = selection?.let { withSelection(query, it) } ?: query
        val timeout = runTimeoutSeconds.coerceIn(1, 90)
        val (status, o) = getJson("${base(ctx)}/addons/${enc(addonId)}/resolve?path=${enc(path)}&query=${enc(q)}&timeout=$timeout", connectTimeoutMs, readTimeoutMs) ?: return null
        if (status !in 200..299) return null
        val r = o.optJSONObject("resolved") ?: return null
        val resolvedPath = r.optString("path")
        if (resolvedPath.isBlank()) return null
        /**
         * Every property value is read as a string for the suffix lookups in normalizeResolved.
         */
        val properties = buildMap {
            r.optJSONObject("properties")?.let { json ->
                json.keys().forEach { key -> put(key, json.optString(key)) }
            }
        }
        return normalizeResolved(
            base(ctx),
            resolvedPath,
            r.optString("mimetype").takeIf { it.isNotBlank() },
            properties,
        )
    }

    /**
     * Resolve an item into up to [MAX_KODI_CANDIDATES] distinct streams.
     * Mad Titan play links are tried with several stream choices; other
     * add-ons get a single resolve.
     */
    fun resolveCandidates(ctx: Context, addonId: String, path: String, query: String): List<Resolved> {
        // Add-ons without a plan get one attempt with the default timeouts; a failure there gives
        // an empty list.
        val plan = madTitanResolvePlan(addonId, path)
            ?: return listOfNotNull(resolve(ctx, addonId, path, query))
        return collectResolved(
            plan.map { attempt ->
                {
                    resolve(
                        ctx, addonId, path, query, attempt.selection, attempt.runTimeoutSeconds,
                        attempt.connectTimeoutMs, attempt.readTimeoutMs,
                    )
                }
            },
        )
    }

    /**
     * Attempts run lazily, in order, and stop once limit distinct transports are found, so later
     * attempts never run. Example with limit 2 and attempts A, A-again, B, C: A-again is merged
     * into A, B is added, and C is never called. A limit of zero or less returns at once without
     * calling any attempt.
     */
    internal fun collectResolved(
        attempts: Iterable<() -> Resolved?>,
        limit: Int = MAX_KODI_CANDIDATES,
    ): List<Resolved> {
        if (limit <= 0) return emptyList()
        val unique = mutableListOf<Resolved>()
        val indexByTransport = mutableMapOf<String, Int>()
        for (attempt in attempts) {
            val candidate = attempt() ?: continue
            // Candidates count as duplicates when URL and normalized headers match, even if their
            // MIME or DRM data differ.
            val key = transportKey(candidate)
            val existingIndex = indexByTransport[key]
            if (existingIndex != null) {
                val existing = unique[existingIndex]
                // A duplicate can fill in missing DRM/live/MIME data, but the
                // URL and request headers of the first transport are kept.
                unique[existingIndex] = existing.copy(
                    mimetype = existing.mimetype ?: candidate.mimetype,
                    isLive = existing.isLive || candidate.isLive,
                    drmScheme = existing.drmScheme ?: candidate.drmScheme,
                    licenseUrl = existing.licenseUrl ?: candidate.licenseUrl,
                    licenseHeaders = existing.licenseHeaders.ifEmpty { candidate.licenseHeaders },
                )
                continue
            }
            // Records the list index before appending, so the later merge can replace the entry in
            // place.
            indexByTransport[key] = unique.size
            unique += candidate
            if (unique.size >= limit) break
        }
        return unique
    }

    /**
     * Header names are trimmed and lowercased, values trimmed and pairs sorted by name, so
     * {"User-Agent": "x"} and {"user-agent": " x"} give the same key.
     */
    private fun transportKey(candidate: Resolved): String {
        val headers = candidate.headers
            .map { (name, value) -> name.trim().lowercase(Locale.US) to value.trim() }
            .sortedBy { it.first }
            .joinToString("&") { (name, value) -> "$name=$value" }
        return "${candidate.url}\n$headers"
    }

    internal fun normalizeResolved(
        base: String,
        rawPath: String,
        mime: String?,
        properties: Map<String, String>,
    ): Resolved {
        val trimmed = rawPath.trim()
        val pipe = trimmed.indexOf('|')
        // Only the part before the first pipe is the media path; the ffmpeg prefix is dropped in
        // either form.
        val path = (if (pipe >= 0) trimmed.substring(0, pipe) else trimmed)
            .removePrefix("is_ffmpeg://").removePrefix("is_ffmpeg:")
        // Absolute http and https paths are kept as they are; any other path is treated as
        // relative to the bridge base.
        val url = when {
            path.startsWith("http://", true) || path.startsWith("https://", true) -> path
            path.startsWith("/") -> base.trimEnd('/') + path
            else -> "${base.trimEnd('/')}/${path.trimStart('/')}"
        }
        // Insertion order is kept, so the headers reach the player in the order they were parsed.
        val headers = linkedMapOf<String, String>()
        // A later header replaces an earlier one whose name differs only in case.
        fun addHeaders(extra: Map<String, String>) {
            for ((name, value) in extra) {
                headers.keys.firstOrNull { it.equals(name, true) }?.let { headers.remove(it) }
                headers[name] = value
            }
        }
        // Piped headers are added first, and property headers then replace them by
        // case-insensitive name.
        if (pipe >= 0) addHeaders(parseKodiHeaders(trimmed.substring(pipe + 1)))
        // Any property key ending in stream_headers or manifest_headers counts, ignoring case and
        // whatever prefix it has.
        properties.forEach { (key, value) ->
            if (key.endsWith("stream_headers", true) || key.endsWith("manifest_headers", true)) {
                addHeaders(parseKodiHeaders(value))
            }
        }
        // When several keys share the suffix, the first in the map's iteration order is used.
        val mode = properties.propertyEndingWith("stream_mode").orEmpty()
        val realtime = properties.any { (key, value) ->
            key.endsWith("is_realtime_stream", true) && value.trim().isTruthy()
        }
        val manifestType = properties.propertyEndingWith("manifest_type").orEmpty()
        // license_key is preferred over license_url; its first pipe segment holds the license URL,
        // possibly percent-encoded, and its second segment holds request headers.
        val licenseRaw = properties.nonBlankPropertyEndingWith("license_key")
            ?: properties.nonBlankPropertyEndingWith("license_url")
        val licenseParts = licenseRaw.orEmpty().split('|')
        val licenseCandidate = licenseParts.firstOrNull().orEmpty().let { value ->
            if (value.startsWith("http", true)) value else decodeHeader(value)
        }
        // A license value that is not an http or https URL after decoding leaves licenseUrl null.
        val drmLicenseUrl = licenseCandidate.takeIf {
            it.startsWith("http://", true) || it.startsWith("https://", true)
        }
        val drmHeaders = linkedMapOf<String, String>()
        // Headers from the license string come first; a license_headers property then overwrites
        // entries with exactly the same name.
        licenseParts.getOrNull(1)?.let { drmHeaders += parseKodiHeaders(it) }
        properties.nonBlankPropertyEndingWith("license_headers")?.let {
            drmHeaders += parseKodiHeaders(it)
        }
        // Only recognized DRM names survive; an unrecognized license type gives a null scheme.
        val drmScheme = properties.nonBlankPropertyEndingWith("license_type")
            ?.let(::normalizeDrmScheme)
        // A MIME type from the bridge wins; otherwise one is derived from the manifest type
        // property, where "dash" gives DASH, or from the path.
        val effectiveMime = mime?.takeIf { it.isNotBlank() } ?: when {
            manifestType.equals("", true) -> "application/x-mpegURL"
            manifestType.equals("", true) || manifestType.equals("dash", true) -> "application/dash+xml"
            looksLikeMedia(path, "") -> "application/x-mpegURL"
            looksLikeMedia(path, "") -> "application/dash+xml"
            else -> null
        }
        // Live when any is_realtime_stream property is truthy or when stream_mode is live or
        // timeshift, ignoring case.
        return Resolved(
            url, effectiveMime, headers, realtime || mode.equals("live", true) ||
                mode.equals("timeshift", true),
            drmScheme, drmLicenseUrl, drmHeaders,
        )
    }

    /**
     * First entry whose key ends with suffix, ignoring case; the value may be blank.
     */
    private fun Map<String, String>.propertyEndingWith(suffix: String): String? =
        entries.firstOrNull { it.key.endsWith(suffix, true) }?.value

    /**
     * As propertyEndingWith, but a blank value of the first matching key gives null without
     * checking later keys.
     */
    private fun Map<String, String>.nonBlankPropertyEndingWith(suffix: String): String? =
        entries.firstOrNull { it.key.endsWith(suffix, true) }?.value?.takeIf { it.isNotBlank() }

    /** Replaces any `__select` parameter of [query] with [index]. */
    internal fun withSelection(query: String, index: Int): String {
        // Example: "?a=1&__select=2" with index 5 gives "a=1&__select=5". The leading ? and blank
        // segments are dropped, the name is compared ignoring case, a negative index becomes 0,
        // and the new parameter always goes last.
        return query.removePrefix("?").split('&').filter { it.isNotBlank() }
            .filterNot { it.substringBefore('=').lowercase(Locale.ROOT) == "__select" }
            .plus("__select=${index.coerceAtLeast(0)}").joinToString("&")
    }

    /**
     * A malformed percent escape makes URLDecoder throw, and the text is then returned unchanged;
     * a plus sign still decodes to a space.
     */
    private fun decodeHeader(value: String): String = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (_: IllegalArgumentException) {
        value
    }

    /**
     * Splits on & and then on the first =, so a value may itself contain =; parts with no name, a
     * blank name or value, or a forbidden name are dropped, and a later duplicate name replaces an
     * earlier one.
     */
    private fun parseKodiHeaders(blob: String): Map<String, String> {
        // Connection-level and transport-controlled headers are never forwarded, whatever case
        // they arrive in.
        val forbidden = setOf(
            "host", "connection", "content-length", "transfer-encoding",
            "proxy-authorization", "proxy-connection", "range",
        )
        return blob.split('&').mapNotNull { parameter ->
            val separator = parameter.indexOf('=')
            if (separator <= 0) return@mapNotNull null
            val name = decodeHeader(parameter.substring(0, separator)).trim()
            val value = decodeHeader(parameter.substring(separator + 1)).trim()
            if (name.isBlank() || value.isBlank() || name.lowercase(Locale.US) in forbidden) {
                null
            } else {
                name to value
            }
        }.toMap()
    }

    /**
     * Matches values such as "true", "1" or "yes", ignoring case.
     */
    private fun String.isTruthy(): Boolean =
        lowercase(Locale.US) in setOf("true", "1", "yes", "")

    /**
     * Substring match, so a value like "com.widevine.alpha" gives "widevine"; anything
     * unrecognized gives null.
     */
    private fun normalizeDrmScheme(value: String): String? = when {
        value.contains("widevine", true) -> "widevine"
        value.contains("playready", true) -> "playready"
        value.contains("clearkey", true) || value.contains("clear_key", true) -> "clearkey"
        else -> null
    }

    /**
     * Checks both the raw and the percent-decoded lowercase text, so an encoded path still
     * matches.
     */
    private fun looksLikeMedia(value: String, suffix: String): Boolean {
        val decoded = decodeHeader(value).lowercase(Locale.US)
        val raw = value.lowercase(Locale.US)
        return raw.contains(suffix) || decoded.contains(suffix)
    }

    /** One resolve attempt: the stream choice and its timeouts. */
    internal data class ResolveAttempt(
        val selection: Int,
        val runTimeoutSeconds: Int,
        val connectTimeoutMs: Int,
        val readTimeoutMs: Int,
    ) {
        /** Longest time the sockets of this attempt may wait. */
        val maxSocketWaitMs: Long
            get() = connectTimeoutMs.toLong() + readTimeoutMs
    }

    /**
     * Only for one add-on id and paths under /play_video/; choices run in the order 2, 3, 1, 0.
     * Choice 1 runs 38 s with a 40,000 ms read and 2,000 ms connect, a 42,000 ms socket wait; the
     * others run 6 s with an 8,000 ms read, so the four together can wait up to 72,000 ms.
     */
    internal fun madTitanResolvePlan(addonId: String, path: String): List<ResolveAttempt>? {
        if (addonId != "plugin.video.madtitansports" || !path.startsWith("/play_video/")) return null
        return listOf(2, 3, MAD_TITAN_FRESH_CHOICE, MAD_TITAN_CACHE_CHOICE).map { choice ->
            // Every attempt is bounded: the fresh choice gets a long run,
            // the others a brief one. The HTTP read waits a little longer
            // than the Kodi-side run.
            val runTimeout = if (choice == MAD_TITAN_FRESH_CHOICE) MAD_TITAN_FRESH_TIMEOUT_SECONDS else MAD_TITAN_FAST_TIMEOUT_SECONDS
            ResolveAttempt(
                selection = choice,
                runTimeoutSeconds = runTimeout,
                connectTimeoutMs = MAD_TITAN_CONNECT_TIMEOUT_MS,
                readTimeoutMs = runTimeout * 1_000 + RESOLVE_HTTP_GRACE_MS,
            )
        }
    }

    /**
     * For the matching add-on and path this is [2, 3, 1, 0]; otherwise null.
     */
    internal fun madTitanChoiceOrder(addonId: String, path: String): List<Int>? =
        madTitanResolvePlan(addonId, path)?.map { it.selection }

    data class PluginRef(val addonId: String, val path: String, val query: String)
    private val PLUGIN_URL = Regex("""^plugin://([^/]+)(/[^?]*)?(?:\?(.*))?$""")
    fun parsePluginUrl(url: String): PluginRef? {
        val m = PLUGIN_URL.matchEntire(url) ?: return null
        return PluginRef(m.groupValues[1], m.groupValues[2].ifBlank { "/" }, m.groupValues[3])
    }

    /**
     * Form encoding, so spaces become + and slashes are percent-encoded inside path segments.
     */
    private fun enc(s: String) =
        URLEncoder.encode(s, "UTF-8")

    /** Returns (statusCode, json) so 4xx callers can read the error; null on failure. */
    private fun getJson(
        urlStr: String,
        connectTimeoutMs: Int = 8000,
        readTimeoutMs: Int = 120000,
    ): Pair<Int, JSONObject>? {
        // Null covers a malformed URL, a network failure, a missing response stream and a body
        // that is not a JSON object; the connection is disconnected in every case.
        var connection: HttpURLConnection? = null
        return try {
            val c = URL(urlStr).openConnection() as HttpURLConnection
            connection = c
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            c.requestMethod = "GET"
            val code = c.responseCode
            // Non-2xx replies are read from the error stream, so their JSON error body still
            // reaches callers.
            val stream = (if (code in 200..299) c.inputStream else c.errorStream) ?: return null
            val body = stream.use { it.readBytes().toString(Charsets.UTF_8) }
            code to JSONObject(body)
        } catch (_: IOException) {
            null
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    // Repository browsing

    /** A repository exposed by the bridge. */
    data class Repo(
        val id: String,
        val name: String,
    )

    /** One add-on inside a repository. */
    data class RepoAddon(
        val id: String,
        val name: String,
        val version: String,
        val summary: String,
        val kind: String,
        val supportedHere: Boolean,
        val requires: List<String>,
        val installed: Boolean,
    )

    /** A page of add-ons plus the repository's total count. */
    data class RepoPage(val total: Int, val addons: List<RepoAddon>)

    /**
     * Failures give an empty list here, while repoAddons and searchAllRepos return null for a
     * failed request.
     */
    fun repos(ctx: Context): List<Repo> {
        val (_, o) = getJson("${base(ctx)}/repos") ?: return emptyList()
        val arr = o.optJSONArray("repos") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            Repo(r.optString(""), KodiText.clean(r.optString("name")).ifBlank { r.optString("") })
        }
    }

    /** Lists the add-ons of one repository, optionally filtered by `q`. */
    fun repoAddons(ctx: Context, repoId: String, q: String = "", limit: Int = 60): RepoPage? {
        val url = "${base(ctx)}/repos/${enc(repoId)}/addons?limit=$limit" +
            (if (q.isBlank()) "" else "" + enc(q))
        val (_, o) = getJson(url) ?: return null
        val arr = o.optJSONArray("addons") ?: return RepoPage(0, emptyList())
        val list = (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            RepoAddon(
                a.optString(""),
                KodiText.clean(a.optString("name")).ifBlank { a.optString("") },
                a.optString("version"),
                KodiText.clean(a.optString("summary")),
                a.optString("kind").ifBlank { "" },
                a.optBoolean("supportedHere", true),
                a.requiresOf(), a.optBoolean("installed"),
            )
        }
        // total falls back to the size of this page when the reply omits it.
        return RepoPage(o.optInt("total", list.size), list)
    }

    private fun JSONObject.requiresOf(): List<String> {
        val arr = optJSONArray("requires") ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
            // Platform dependencies are left out of the list.
            .filterNot { it.startsWith("") || it.startsWith("kodi.") }
    }

    /**
     * Search every repository at once. Returns (repo, addon) pairs so the
     * origin of each add-on is known for installation.
     */
    fun searchAllRepos(ctx: Context, q: String, limit: Int = 60): List<Pair<Repo, RepoAddon>>? {
        // Queries shorter than two characters after trimming give an empty list without any
        // request; null means the request failed.
        if (q.trim().length < 2) return emptyList()
        val (_, o) = getJson("${base(ctx)}/repos/search?q=${enc(q.trim())}&limit=$limit") ?: return null
        val arr = o.optJSONArray("addons") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            // The repo display name falls back to the repo id when cleaning leaves it blank.
            Repo(a.optString("repo"), KodiText.clean(a.optString("repoName"))
                .ifBlank { a.optString("repo") }) to
                RepoAddon(
                    a.optString(""),
                    KodiText.clean(a.optString("name")).ifBlank { a.optString("") },
                    a.optString("version"), KodiText.clean(a.optString("summary")),
                    a.optString("kind").ifBlank { "" },
                    a.optBoolean("supportedHere", true), a.requiresOf(),
                    a.optBoolean("installed"),
                )
        }
    }

    /**
     * Asks the server to uninstall [addonId]. Returns null on success,
     * otherwise a message explaining the failure.
     */
    fun uninstall(ctx: Context, addonId: String): String? {
        // Not registered means no device id or no stored device token; both give the same message.
        val deviceId = Device.deviceId(ctx) ?: return "This device isn't registered yet."
        val token = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
            .getString("deviceToken", null) ?: return "This device isn't registered yet."
        val o = postJson(
            "${fleetBase()}/kodi/uninstall",
            JSONObject().apply {
                put("addonId", addonId); put("deviceId", deviceId)
                put("profileId", ProfileClient.activeProfile?.id)
                put("unlockToken", ProfileClient.unlockToken)
            },
            deviceToken = token,
        ) ?: return "Couldn't reach the server."
        // Any reply without a non-blank error field counts as success.
        return o.optString("error").takeIf { it.isNotBlank() }
    }

    // Install requests

    /**
     * Outcome of an install: the installed add-ons, the ones that failed,
     * and the dependencies the repository does not provide.
     */
    data class InstallResult(
        val installed: List<String>,
        val failed: List<String>,
        val missingFromRepo: List<String>,
        val runnable: Boolean,
    )

    private fun fleetBase(): String =
        ""
            .trimEnd('/')

    /** Asks the server to install [addonId] from [repoId] for this device. */
    fun install(ctx: Context, repoId: String, addonId: String): InstallResult? {
        // Null covers a missing registration and an unreachable server alike, unlike uninstall,
        // which returns a message for each.
        val deviceId = Device.deviceId(ctx) ?: return null
        val token = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
            .getString("deviceToken", null) ?: return null
        val o = postJson(
            "${fleetBase()}/kodi/install",
            JSONObject().apply {
                put("repo", repoId); put("addonId", addonId); put("deviceId", deviceId)
                put("profileId", ProfileClient.activeProfile?.id)
                put("unlockToken", ProfileClient.unlockToken)
            },
            deviceToken = token,
        ) ?: return null
        // Local helper that turns a missing array into an empty list.
        fun JSONArray?.list() = this?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: emptyList()
        return InstallResult(
            installed = o.optJSONArray("installed").list(),
            failed = o.optJSONArray("failed")?.let { a -> (0 until a.length())
                .map { a.getJSONObject(it).optString("") } } ?: emptyList(),
            missingFromRepo = o.optJSONArray("missingFromRepo").list(),
            runnable = o.optBoolean("runnable"),
        )
    }

    /** POST + parse (null on transport failure); 4xx still parses. */
    private fun postJson(urlStr: String, payload: JSONObject, deviceToken: String): JSONObject? {
        // Long timeouts (15 s connect, 200 s read) since the server may work on the request before
        // it answers; the device token travels in the X-Device-Token header, and non-2xx bodies
        // are parsed too.
        var connection: HttpURLConnection? = null
        return try {
            val c = (URL(urlStr).openConnection() as HttpURLConnection)
            connection = c
            c.connectTimeout = 15_000
            c.readTimeout = 200_000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Device-Token", deviceToken)
            // Kotlin's toByteArray encodes the payload as UTF-8, matching the JSON content type.
            c.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = c.responseCode
            val stream = (if (code in 200..299) c.inputStream else c.errorStream) ?: return null
            val body = stream.bufferedReader().use { it.readText() }
            JSONObject(body)
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
