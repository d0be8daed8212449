/*
 * Stores and syncs a capped, per-profile "continue watching" list in SharedPreferences, one JSON
 * array per profile bucket. A save merges the new entry with what is already stored, moves it to
 * the front and writes the list back. For a remote profile, a save also starts a background
 * upload. Reads feed the home shelf and start background title repairs, which resolve titles
 * through addon metadata lookups. Remote sync converts the server array to entries, merges it with
 * the local list, writes the result and uploads it. The object's monitor guards every
 * read-modify-write of the stored list, and a separate lock guards the upload bookkeeping.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The persisted "continue watching" list, stored as JSON in SharedPreferences. Entries are
 * upserted by type+id and capped at the most recent [MAX]. The home screen paints [asMetas]
 * into a Continue row.
 */
object Progress {
    private const val PREFS = "blazing"
    private const val KEY = "continue"
    /**
     * Limit on stored and uploaded entries; when a save would make 21 entries, the oldest one at
     * the tail is dropped.
     */
    private const val MAX = 20
    /**
     * At most this many unresolved titles are handed to one repair thread per shelf read.
     */
    private const val MAX_NAME_REPAIRS_PER_PASS = 3
    /**
     * Profiles whose list changed since their last upload began; the upload worker drains this so
     * a save made mid-upload still gets sent.
     */
    private val uploadsPending = mutableSetOf<String>()
    /**
     * Profiles with a running upload thread, so each profile has at most one uploader at a time.
     */
    private val uploadsInFlight = mutableSetOf<String>()
    private val uploadLock = Any()
    private val RAW_ID = Regex("", RegexOption.IGNORE_CASE)

    // Keyed per active profile; without a profile a shared "guest" bucket is used.
    private fun key(profileId: String? = ProfileClient.activeProfile?.id): String =
        if (!profileId.isNullOrBlank()) "${KEY}_$profileId" else "${KEY}_guest"

    /** One continue-watching row. */
    data class Entry(
        val id: String,
        val type: String,
        val name: String,
        val poster: String?,
        val streamUrl: String,
        val positionMs: Long,
        val durationMs: Long,
        /** Watched percentage; -1 means it is derived from position/duration. */
        val progress: Int = -1,
        /** Concrete video/episode id for this show, when available. */
        val videoId: String? = null,
        /** Backdrop image for the card. */
        val background: String? = null,
        val updatedAt: Long = 0L,
    )

    /**
     * Locks the same object monitor as the explicit synchronized(this) blocks, so saves, merges
     * and name repairs cannot interleave their read-then-write of the bucket.
     */
    @Synchronized
    fun save(ctx: Context, e: Entry) {
        val bucket = key()
        val prior = allForKey(ctx, bucket)
        val existing = prior.firstOrNull { it.id == e.id && it.type == e.type }
        // Keep the last useful title/poster/background when the incoming entry lacks them.
        val name = bestStoredName(e.id, e.name, existing?.name)
        val poster = e.poster ?: existing?.poster
        /**
         * The stored percent is fixed at save time, so later reads do not depend on the duration
         * still being known.
         */
        val progress = watchedPercent(e)
        val videoId = e.videoId ?: existing?.videoId
        val background = e.background ?: existing?.background
        /**
         * Removing the old row and inserting at index 0 keeps the list ordered most recent first,
         * and an entry appears only once per type+id.
         */
        val next = prior
            .filterNot { it.id == e.id && it.type == e.type }
            .toMutableList()
        val stored = e.copy(
            name = name,
            poster = poster,
            progress = progress,
            videoId = videoId,
            background = background,
            updatedAt = System.currentTimeMillis() / 1000,
        )
        next.add(0, stored)
        while (next.size > MAX) next.removeAt(next.size - 1)
        write(ctx, bucket, next)
        // On a signed-in profile, upload the list in the background.
        val pid = ProfileClient.activeProfile?.id
        /**
         * The local default profile is never uploaded; its list only lives on the device.
         */
        if (!pid.isNullOrBlank() && pid != ProfileClient.LOCAL_DEFAULT_ID) uploadFleetProgress(ctx.applicationContext, pid)
    }

    fun all(ctx: Context): List<Entry> = synchronized(this) { allForKey(ctx, key()) }

    private fun allForKey(ctx: Context, bucket: String): List<Entry> {
        // A missing key or malformed JSON reads as an empty list, and the next save then writes
        // only what it is given.
        val raw = prefs(ctx).getString(bucket, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** The stored entry for an exact type+id pair, if the user already has resume data for it. */
    fun find(ctx: Context, type: String, id: String): Entry? =
        all(ctx).firstOrNull { it.type == type && it.id == id }

    /** The continue-watching list as [AddonClient.Meta]s for the home shelf. */
    fun asMetas(ctx: Context): List<AddonClient.Meta> {
        val profileBucket = key()
        val entries = synchronized(this) { allForKey(ctx, profileBucket) }
        // Runs before mapping so the shelf shows current names now, while corrected names appear
        // on a later read.
        repairNamesAsync(ctx.applicationContext, profileBucket, entries)
        return entries.map { e ->
            val percent = watchedPercent(e)
            // The percent comes from watchedPercent, for example a 45-minute position in a
            // 90-minute title with no stored progress gives 50.
            AddonClient.Meta(e.id, e.type, e.name, e.poster, releaseInfo = "$percent% watched")
        }
    }

    /** How much of the title has been watched. Prefer the stored percent, then derive it. */
    internal fun watchedPercent(entry: Entry): Int =
        if (entry.progress in 0..100) entry.progress
        else if (entry.durationMs <= 0) 0
        else ((entry.positionMs.coerceAtLeast(0) * 100) / entry.durationMs).coerceIn(0, 100).toInt()

    /**
     * Prefers a usable incoming name, then a usable stored one, then the id when the incoming name
     * is blank, and otherwise keeps the incoming text.
     */
    internal fun bestStoredName(id: String, incoming: String, existing: String?): String {
        val next = incoming.trim()
        val prior = existing?.trim().orEmpty()
        return when {
            !needsNameResolution(id, next) -> next
            !needsNameResolution(id, prior) -> prior
            next.isBlank() -> id
            else -> next
        }
    }

    /**
     * An episode id such as "tt123:1:2" with the name "2" counts as unresolved, because the name
     * equals the segment after the last colon.
     */
    internal fun needsNameResolution(id: String, name: String): Boolean {
        val value = name.trim()
        return value.isBlank() ||
            value.equals(id.trim(), ignoreCase = true) ||
            (id.trim().contains(':') && value.equals(id.trim().substringAfterLast(':'), ignoreCase = true)) ||
            RAW_ID.matches(value)
    }

    /**
     * Tries each lookup in order and returns the first usable name; lookup failures count as empty
     * names and are skipped.
     */
    internal fun resolveName(ctx: Context, type: String, id: String, currentName: String): String {
        if (!needsNameResolution(id, currentName)) return currentName.trim()
        metadataLookups(ctx, type, id).forEach { (url, lookupType, lookupId) ->
            val name = try {
                AddonClient.meta(url, lookupType, lookupId)?.name?.trim().orEmpty()
            } catch (_: Exception) {
                ""
            }
            if (!needsNameResolution(id, name)) return name
        }
        // When nothing resolves, falls back to the trimmed current name, or the id if that is
        // blank.
        return currentName.trim().ifBlank { id }
    }

    private fun metadataLookups(ctx: Context, type: String, id: String): List<Triple<String, String, String>> {
        val requestType = type.lowercase(Locale.ROOT)
        val requestId = when {
            // An IMDb-style episode id such as "tt0111161:1:3" is reduced to "tt0111161" so the
            // lookup targets the show.
            id.startsWith("tt", ignoreCase = true) -> id.substringBefore(':')
            id.startsWith("kitsu:", ignoreCase = true) -> id.split(*charArrayOf()).take(2).joinToString(":")
            else -> id
        }
        // The user-configured addon is always tried last, with the unmodified id.
        val configured = prefs(ctx).getString("addonUrl", null)?.takeIf { it.isNotBlank() }
            ?.let(AddonClient::base).orEmpty()
        return buildList {
            // Any type other than "movie" is looked up as "series" in the public catalog.
            if (requestId.startsWith("tt", ignoreCase = true)) add(Triple(Catalogs.CINEMETA, if (requestType == "movie") "movie" else "series", requestId))
            if (requestId.startsWith("kitsu", ignoreCase = true)) add(Triple(Catalogs.KITSU, "anime", requestId))
            // Preserve addon-specific ids for metadata shapes outside the built-in public catalogs.
            add(Triple(configured, requestType.ifBlank { "movie" }, id))
        }.distinct()
    }

    private fun repairNamesAsync(ctx: Context, bucket: String, entries: List<Entry>) {
        // The add() filter claims a key in the in-flight set, so repeated shelf reads do not queue
        // the same title twice while a repair is running.
        val repairs = synchronized(this) {
            entries.asSequence()
                .filter { needsNameResolution(it.id, it.name) }
                .filter { nameRepairsInFlight.add("$bucket${it.type}${it.id}") }
                .take(MAX_NAME_REPAIRS_PER_PASS)
                .toList()
        }
        if (repairs.isEmpty()) return
        // One thread handles the whole batch sequentially, since resolveName makes network calls.
        Thread({
            repairs.forEach { entry ->
                val flightKey = "$bucket${entry.type}${entry.id}"
                try {
                    val resolved = resolveName(ctx, entry.type, entry.id, entry.name)
                    if (!needsNameResolution(entry.id, resolved)) repairStoredName(ctx, bucket, entry.type, entry.id, resolved)
                } catch (_: Exception) {
                    /* A poster/name miss should not affect playback or the Home shelf. */
                } finally {
                    // Released even on failure, so the title can be retried on a later shelf read.
                    synchronized(this) { nameRepairsInFlight.remove(flightKey) }
                }
            }
        }, "continue-name-repair").start()
    }

    private fun repairStoredName(ctx: Context, bucket: String, type: String, id: String, name: String) {
        synchronized(this) {
            var changed = false
            // Rereads the bucket under the lock and replaces the name only if it is still
            // unresolved, so a newer save with a good title is not overwritten.
            val next = allForKey(ctx, bucket).map { entry ->
                if (entry.id != id || entry.type != type || !needsNameResolution(id, entry.name)) entry
                else { changed = true; entry.copy(name = name) }
            }
            if (changed) write(ctx, bucket, next)
        }
    }

    /**
     * Keys are bucket+type+id, so the same title can be repaired separately in different profiles.
     */
    private val nameRepairsInFlight = mutableSetOf<String>()

    /** Build the remote profile payload for the latest local positions. */
    internal fun fleetPayload(entries: List<Entry>): JSONObject {
        // Builds at most MAX items, skipping blank ids, and converts the position to whole
        // seconds, for example 90,500 ms becomes 90.
        val items = JSONArray()
        entries.asSequence()
            .filter { it.id.isNotBlank() }
            .take(MAX)
            .forEach { entry ->
                val item = JSONObject()
                item.put("", entry.id)
                item.put("name", entry.name)
                item.put("poster", entry.poster.orEmpty())
                item.put("type", entry.type.ifBlank { "movie" })
                item.put("progress", watchedPercent(entry))
                item.put("positionSecs", entry.positionMs.coerceAtLeast(0L) / 1000L)
                item.put("videoId", entry.videoId.orEmpty())
                item.put("background", entry.background.orEmpty())
                item.put("updatedAt", entry.updatedAt.coerceAtLeast(0L))
                items.put(item)
            }
        return JSONObject().put("items", items)
    }

    /** Convert the remote continue-watching array into the capped local Entry representation. */
    internal fun entriesFromFleet(items: JSONArray): List<Entry> {
        // Duplicate type+id items keep the first occurrence, and parsing stops once MAX entries
        // are collected.
        val entries = ArrayList<Entry>()
        val seen = LinkedHashSet<String>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("").trim()
            if (id.isBlank()) continue
            val type = item.optString("type").trim().ifBlank { "movie" }
            if (!seen.add("$type$id")) continue
            // Clamps before multiplying by 1000 so very large second counts saturate instead of
            // overflowing.
            val position = item.optLong("positionSecs").coerceAtLeast(0L).let { secs ->
                if (secs > Long.MAX_VALUE / 1_000L) Long.MAX_VALUE else secs * 1_000L
            }
            val percent = item.optInt("progress").coerceIn(0, 100)
            // The duration is reconstructed from the position and percent, for example 600 s at
            // 25% gives 2,400,000 ms; with zero position or zero percent it stays 0.
            val duration = if (position > 0L && percent > 0)
                (position.toDouble() * 100.0 / percent.toDouble())
                    .coerceAtMost(Long.MAX_VALUE.toDouble())
                    .toLong()
                else 0L
            entries.add(
                Entry(
                    id = id,
                    type = type,
                    name = item.optString("name").trim().ifBlank { id },
                    poster = item.optString("poster").trim().ifBlank { null },
                    streamUrl = "",
                    positionMs = position,
                    durationMs = duration,
                    progress = percent,
                    videoId = item.optString("videoId").trim().ifBlank { null },
                    background = item.optString("background").trim().ifBlank { null },
                    updatedAt = item.optLong("updatedAt").coerceAtLeast(0L),
                ),
            )
            if (entries.size >= MAX) break
        }
        return entries
    }

    /** Merge by type+id. The newer effective update wins, with playback offset as the stable tie breaker. */
    internal fun mergeEntries(local: List<Entry>, remote: List<Entry>): List<Entry> {
        // Local entries are inserted first, and a remote candidate replaces one only when it is
        // newer or equally new but further along.
        val merged = LinkedHashMap<String, Entry>()
        local.forEach { entry -> if (entry.id.isNotBlank()) merged["${entry.type}${entry.id}"] = entry }
        remote.forEach { candidate ->
            if (candidate.id.isBlank()) return@forEach
            val key = "${candidate.type}${candidate.id}"
            val current = merged[key]
            // For example, local updatedAt 100 at 60 s and remote updatedAt 100 at 90 s lets the
            // remote entry win; remote at 99 loses regardless of position.
            if (current == null ||
                candidate.updatedAt > current.updatedAt ||
                (candidate.updatedAt == current.updatedAt && candidate.positionMs > current.positionMs)
            ) {
                // Remote items carry no stream URL, so the local one is kept, and any fields the
                // candidate lacks are filled from the local entry.
                merged[key] = candidate.copy(
                    name = bestStoredName(candidate.id, candidate.name, current?.name),
                    poster = candidate.poster ?: current?.poster,
                    streamUrl = current?.streamUrl.orEmpty(),
                    // Keep the local duration when the candidate carries none.
                    durationMs = if (candidate.durationMs > 0L) candidate.durationMs else current?.durationMs ?: 0L,
                    videoId = candidate.videoId ?: current?.videoId,
                    background = candidate.background ?: current?.background,
                )
            }
        }
        // The final order is newest first, with position as the tiebreaker, trimmed to MAX.
        return merged.values
            .sortedWith(compareByDescending<Entry> { it.updatedAt }.thenByDescending { it.positionMs })
            .take(MAX)
    }

    /** Fetch remote progress for [profileId], merge it into local storage and upload the merged list. */
    fun syncFromFleet(ctx: Context, profileId: String): Boolean {
        // Returns false without touching storage when there is no remote profile or the fetch
        // yields nothing.
        if (profileId.isBlank() || profileId == ProfileClient.LOCAL_DEFAULT_ID) return false
        val remote = ProfileClient.getProgressItems(ctx, profileId) ?: return false
        val bucket = key(profileId)
        // The merge and write happen under the lock so a concurrent save cannot be lost between
        // reading and writing.
        val merged = synchronized(this) {
            val local = allForKey(ctx, bucket)
            val combined = mergeEntries(local, entriesFromFleet(remote))
            write(ctx, bucket, combined)
            combined
        }
        // The upload happens outside the lock, on the calling thread, and its result is not
        // checked.
        ProfileClient.putProgress(ctx, profileId, fleetPayload(merged))
        return true
    }

    private fun uploadFleetProgress(ctx: Context, profileId: String) {
        synchronized(uploadLock) {
            uploadsPending.add(profileId)
            // If an uploader is already running, only the pending mark is left, and that thread
            // will pick it up on its next loop.
            if (!uploadsInFlight.add(profileId)) return
        }
        Thread({
            while (true) {
                val hasWork = synchronized(uploadLock) {
                    // Clearing the in-flight flag happens in the same critical section as the
                    // empty check, so a save cannot slip in after the loop decides to stop.
                    if (uploadsPending.remove(profileId)) true else { uploadsInFlight.remove(profileId); false }
                }
                if (!hasWork) break
                // Each pass uploads a fresh snapshot, so several quick saves collapse into at most
                // one extra upload.
                val snapshot = synchronized(this) { allForKey(ctx, key(profileId)) }
                ProfileClient.putProgress(ctx, profileId, fleetPayload(snapshot))
            }
        }, "continue-fleet-sync").start()
    }

    private fun write(ctx: Context, bucket: String, entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach { arr.put(toJson(it)) }
        // apply() persists asynchronously, but later reads in this process see the new value
        // immediately.
        prefs(ctx).edit().putString(bucket, arr.toString()).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun toJson(e: Entry) = JSONObject().apply {
        put("", e.id); put("type", e.type); put("name", e.name); put("poster", e.poster)
        put("streamUrl", e.streamUrl); put("positionMs", e.positionMs); put("durationMs", e.durationMs)
        put("progress", e.progress)
        put("videoId", e.videoId)
        put("background", e.background)
        put("updatedAt", e.updatedAt)
    }

    /**
     * Absent string fields read as blank, and the optional ones become null.
     */
    private fun fromJson(o: JSONObject) = Entry(
        id = o.optString(""),
        type = o.optString("type"),
        name = o.optString("name"),
        poster = o.optString("poster").ifBlank { null },
        streamUrl = o.optString("streamUrl"),
        positionMs = o.optLong("positionMs"),
        durationMs = o.optLong("durationMs"),
        // -1 when absent (older entries) so watchedPercent falls back to position/duration.
        progress = if (o.has("progress")) o.optInt("progress").coerceIn(0, 100) else -1,
        videoId = o.optString("videoId").ifBlank { null },
        background = o.optString("background").ifBlank { null },
        updatedAt = o.optLong("updatedAt").coerceAtLeast(0L),
    )
}
