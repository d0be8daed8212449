/*
 * Stores the user's stream-filter choices and a few other UI settings in one private
 * SharedPreferences file, and applies those filter choices to addon streams. load and save map a
 * Prefs value to and from that file. apply runs reject on each stream, which reads structured
 * stream fields first and otherwise scrapes the stream's name, title and tags with regexes.
 * summary turns the same Prefs into a short label.
 */
package com.torradex.blazingtv

import android.content.Context

object SourceFilters {
    private const val PREFS = "blazing_source_filters"
    private val K_MIN_HEIGHT = "min_height"
    private val K_MIN_SEEDERS = "min_seeders"
    private val K_MAX_SIZE_GB = "max_size_gb"
    private val K_NO_UNCACHED = "no_uncached"
    private val K_NO_HEVC = "no_hevc"
    private val K_NO_AV1 = "no_av1"
    private val K_NO_FOREIGN = "no_foreign"
    private val K_AUTO_NEXT = "auto_next"
    private val K_HIDDEN_ROWS = "hidden_rows"

    /** Discrete ladders of selectable filter values. 0 = no limit. */
    val HEIGHT_LADDER = listOf(0, 720, 1080, 2160)
    val SEEDER_LADDER = listOf(0, 5, 10, 20, 50)
    val SIZE_LADDER = listOf(0, 2, 5, 10, 20)   // GB; 0 = no limit

    /**
     * Every field defaults to 0 or false, meaning off. active is true when any filter is set,
     * which lets reject, apply and summary return early.
     */
    data class Prefs(
        val minHeight: Int = 0,
        val minSeeders: Int = 0,
        val maxSizeGb: Int = 0,
        val noUncached: Boolean = false,
        val noHevc: Boolean = false,
        val noAv1: Boolean = false,
        val noForeign: Boolean = false
    ) { val active get() = minHeight > 0 || minSeeders > 0 || maxSizeGb > 0 || noUncached || noHevc || noAv1 || noForeign }

    /**
     * Missing keys read as 0 or false, so a fresh install yields an inactive Prefs.
     */
    fun load(ctx: Context): Prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).run {
        Prefs(getInt(K_MIN_HEIGHT, 0), getInt(K_MIN_SEEDERS, 0), getInt(K_MAX_SIZE_GB, 0),
            getBoolean(K_NO_UNCACHED, false), getBoolean(K_NO_HEVC, false),
            getBoolean(K_NO_AV1, false), getBoolean(K_NO_FOREIGN, false))
    }

    /**
     * SharedPreferences.apply updates the in-memory values at once, so a load right after save
     * sees the new filters.
     */
    fun save(ctx: Context, f: Prefs) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putInt(K_MIN_HEIGHT, f.minHeight).putInt(K_MIN_SEEDERS, f.minSeeders)
        .putInt(K_MAX_SIZE_GB, f.maxSizeGb).putBoolean(K_NO_UNCACHED, f.noUncached)
        .putBoolean(K_NO_HEVC, f.noHevc).putBoolean(K_NO_AV1, f.noAv1)
        .putBoolean(K_NO_FOREIGN, f.noForeign).apply()

    /**
     * Defaults to true when never set, unlike the filter flags.
     */
    fun autoNextEpisode(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_AUTO_NEXT, true)

    fun setAutoNextEpisode(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_AUTO_NEXT, on).apply()

    fun hiddenRows(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(K_HIDDEN_ROWS, emptySet()) ?: emptySet()

    fun setRowHidden(ctx: Context, title: String, hidden: Boolean) {
        if (title.isBlank()) return
        // Copies the set, since the platform's set returned by getStringSet should not be modified
        // in place.
        val next = hiddenRows(ctx).toMutableSet()
        if (hidden) next.add(title) else next.remove(title)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(K_HIDDEN_ROWS, next).apply()
    }

    fun clearHiddenRows(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(K_HIDDEN_ROWS).apply()

    // --- Per-stream scraping of size / seeders / codec / language from the parsed fields ---
    private val SIZE = Regex("""(\d+(?:\.\d+)?)\s*(GB|MB)""", RegexOption.IGNORE_CASE)
    private val SEEDERS = Regex("""(?:👤|👥|\bS:|\bseeders?:?)\s*(\d+)""", RegexOption.IGNORE_CASE)
    private val HEVC = Regex("""\b(?:hevc|h\.?265|x265)\b""", RegexOption.IGNORE_CASE)
    private val AV1 = Regex("""\bav1\b""", RegexOption.IGNORE_CASE)
    private val FOREIGN = Regex(
        """\b(?:russian|italian|latino|espa[nñ]ol|spanish|french|vff|vostfr|german|hindi|tamil|telugu|dubbed|dublado|dual[ .-]?audio|multi[ .-]?audio)\b""",
        RegexOption.IGNORE_CASE
    )

    /** @return the reason a stream gets filtered out, or null to keep it. Unknown values never reject. */
    fun reject(stream: AddonClient.Stream, f: Prefs): String? {
        if (!f.active) return null
        // Name, title and tags are joined so each regex below can match text from any of them.
        val blob = "${stream.name} ${stream.title} ${stream.tags.joinToString(" ")}"
        // A height of 0 counts as unknown and is kept. Under a 1080 floor, 720 is rejected while
        // 2160 passes.
        if (f.minHeight > 0 && stream.height > 0 && stream.height < f.minHeight) return "res"   // 4K kept under a 1080 floor
        if (f.minSeeders > 0) {
            // The structured seeders field wins over the scraped number. A count of 0 is treated
            // like an unknown one and never rejects.
            val sd = stream.seeders ?: SEEDERS.find(blob)?.groupValues?.get(1)?.toIntOrNull()
            if (sd != null && sd > 0 && sd < f.minSeeders) return "seeders"
        }
        if (f.maxSizeGb > 0) {
            // When the size field is set, only it is searched. For example, "1500 MB" becomes
            // 1500/1024 ≈ 1.46 GB, which is kept under a 2 GB cap.
            val m = SIZE.find(stream.size ?: blob)
            val v = m?.groupValues?.get(1)?.toDoubleOrNull()
            if (v != null && v > 0) {
                val gb = if (m.groupValues[2].equals("MB", true)) v / 1024.0 else v
                if (gb > f.maxSizeGb) return "size"
            }
        }
        // The checks run in a fixed order, and the first one that fails decides the returned
        // reason.
        if (f.noUncached && stream.downloadRequired) return "uncached"
        if (f.noHevc && HEVC.containsMatchIn(blob)) return "codec"
        if (f.noAv1 && AV1.containsMatchIn(blob)) return "codec"
        if (f.noForeign && FOREIGN.containsMatchIn(blob)) return "lang"
        return null
    }

    fun apply(streams: List<AddonClient.Stream>, f: Prefs): List<AddonClient.Stream> {
        // When no filter is active, the same list is returned unchanged.
        if (!f.active) return streams
        return streams.filter { reject(it, f) == null }
    }

    fun summary(f: Prefs): String {
        if (!f.active) return "Off"
        val bits = mutableListOf<String>()
        // 2160 shows as "4K" and 720 as "720p+".
        if (f.minHeight > 0) bits += if (f.minHeight >= 2160) "4K" else "${f.minHeight}p+"
        if (f.minSeeders > 0) bits += "${f.minSeeders}+ seeders"
        if (f.maxSizeGb > 0) bits += "under ${f.maxSizeGb} GB"
        if (f.noUncached) bits += "instant only"
        if (f.noHevc) bits += "no HEVC"
        if (f.noAv1) bits += "no AV1"
        if (f.noForeign) bits += "English audio"
        // Parts are joined with a comma and two spaces.
        return bits.joinToString(",  ")
    }
}
