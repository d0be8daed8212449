package com.torradex.blazingtv

import android.content.Context

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-profile watchlist / collection / watched lists. The lists live on the
 * backend; the active profile's last-known state is mirrored in memory,
 * scoped to a profile id.
 */
object ListsClient {
    const val WATCHLIST = "watchlist"
    const val COLLECTION = "collection"
    const val WATCHED = "watched"
    val LIST_NAMES = listOf(WATCHLIST, COLLECTION, WATCHED)

    /**
     * An item as the profile backend returns it. [id] may be a blazingtv id
     * or any other id the profile added.
     */
    data class Item(
        val id: String,
        val type: String,
        val name: String,
        val poster: String?,
        val addedAt: String?,
    ) {
        fun asMeta() = AddonClient.Meta(id, type, name, poster)
    }

    data class Snapshot(
        val watchlist: List<Item>,
        val collection: List<Item>,
        val watched: List<Item>,
    ) {
        /**
         * Unknown list names read as empty rather than failing.
         */
        fun items(list: String): List<Item> = when (list) {
            WATCHLIST -> watchlist
            COLLECTION -> collection
            WATCHED -> watched
            else -> emptyList()
        }

        val total: Int get() = watchlist.size + collection.size + watched.size
    }

    // ---------------------------------------------------------------------- state

    /** list name→ids for [cacheProfileId] — cheap contains(). */
    @Volatile private var cache: Map<String, Set<String>> = emptyMap()
    @Volatile private var cacheProfileId: String? = null

    /** The full last-known snapshot (items + dates), same scoping. */
    @Volatile private var itemCache: Snapshot? = null

    /** True if [id] is in [list] for the active profile. Reflects
     *  successful in-app mutations, re-synced by [load]. */
    fun contains(list: String, id: String): Boolean =
        cacheProfileId == ProfileClient.activeProfile?.id && cache[list]?.contains(id) == true

    // ------------------------------------------------------------------------ http

    private fun base(): String = "https://backend.example".trimEnd('/')

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Fetch the active profile's lists. Null when there is no active profile,
     * no device id or token, the fetch fails, the body can't be parsed, or the
     * active profile changed while fetching.
     */
    fun load(ctx: Context): Snapshot? {
        val profileId = ProfileClient.activeProfile?.id ?: return null
        val deviceId = Device.deviceId(ctx) ?: return null
        val token = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
            .getString("deviceToken", null) ?: return null
        val (status, body) = Net.raw(
            "GET",
            "${base()}/profiles/${enc(profileId)}/lists?deviceId=${enc(deviceId)}",
            null,
            mapOf("X-Device-Token" to token),
        )
        // Any non-2xx status or missing body leaves the mirror untouched.
        if (status !in 200..299 || body == null) return null
        val snap = parseSnapshot(body) ?: return null
        // A result fetched for a profile that is no longer active is discarded rather than
        // mirrored under the wrong id.
        if (ProfileClient.activeProfile?.id != profileId) return null
        saveSnapshot(profileId, snap)
        return snap
    }

    /** Reloads the active profile's lists, discarding the result. */
    fun refresh(ctx: Context) { load(ctx) }

    /**
     * Parse a {watchlist,collection,watched} object. Skips malformed and
     * duplicate items; a missing list is empty.
     */
    internal fun parseSnapshot(raw: String): Snapshot? {
        return try {
            val j = JSONObject(raw)
            Snapshot(
                watchlist = parseList(j, WATCHLIST),
                collection = parseList(j, COLLECTION),
                watched = parseList(j, WATCHED),
            )
        } catch (_: Exception) {
            // Any parse failure, including a body that is not a JSON object, yields null rather
            // than a partial snapshot.
            null
        }
    }

    private fun parseList(j: JSONObject, name: String): List<Item> {
        // A missing key, or a value that is not an array, gives an empty list.
        val arr: JSONArray = j.optJSONArray(name) ?: return emptyList()
        val seen = LinkedHashSet<String>()
        val out = ArrayList<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            // Android's optString returns the text "null" for a JSON null, hence the isNull and
            // "null" checks. seen.add drops later duplicates of an id, so the first occurrence
            // wins.
            if (o.isNull("id") || id.isBlank() || id == "null" || !seen.add(id)) continue
            val type = o.optString("type", "movie").trim()
            val name = o.optString("name").trim()
            out += Item(
                id = id,
                type = if (o.isNull("type") || type.isBlank() || type == "null") "movie" else type,
                name = if (o.isNull("name") || name.isBlank() || name == "null") id else name,
                poster = o.optString("poster").takeUnless { o.isNull("poster") || it.isBlank() || it == "null" },
                addedAt = o.optString("addedAt").takeUnless { o.isNull("addedAt") || it.isBlank() || it == "null" },
            )
        }
        return out
    }

    private fun saveSnapshot(profileId: String, snap: Snapshot) {
        itemCache = snap
        // Ids are kept in LinkedHashSet, which preserves list order, for cheap lookups in
        // contains().
        cache = LIST_NAMES.associateWith { name -> snap.items(name).mapTo(LinkedHashSet()) { it.id } }
        cacheProfileId = profileId
    }

    /**
     * Adds [meta] to [list] if absent, removes it if present. The in-memory
     * mirror changes only after a 2xx response. Returns the new membership,
     * or null if the request wasn't made or failed.
     */
    fun toggle(ctx: Context, list: String, meta: AddonClient.Meta): Boolean? {
        // Unknown list names fail without making any request.
        if (list !in LIST_NAMES) return null
        val profileId = ProfileClient.activeProfile?.id ?: return null
        if (cacheProfileId != profileId) {
            // Active profile changed: drop the previous profile's mirror.
            cacheProfileId = null
            cache = emptyMap()
            itemCache = null
            // The mirror is now empty, so contains() below is false and this toggle adds rather
            // than removes.
            cacheProfileId = profileId
        }
        val deviceId = Device.deviceId(ctx) ?: return null
        val token = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
            .getString("deviceToken", null) ?: return null
        val headers = mapOf("X-Device-Token" to token)
        val qs = "deviceId=${enc(deviceId)}"

        // Membership comes from the in-memory mirror, not the backend. It decides between DELETE
        // and POST.
        val was = contains(list, meta.id)

        if (was) {
            // remove
            val status = Net.raw(
                "DELETE",
                "${base()}/profiles/${enc(profileId)}/lists/${enc(list)}/${enc(meta.id)}?$qs",
                null,
                headers,
            ).first
            if (status !in 200..299) return null
        } else {
            // add — poster may be stored ""
            val body = JSONObject().apply {
                put("id", meta.id)
                put("type", meta.type)
                put("name", meta.name)
                // A null poster is sent as "". On the next load, parseList reads "" back as a null
                // poster.
                put("poster", meta.poster ?: "")
            }
            val status = Net.raw(
                "POST",
                "${base()}/profiles/${enc(profileId)}/lists/${enc(list)}?$qs",
                body,
                headers,
            ).first
            if (status !in 200..299) return null
        }

        val cur = cache[list] ?: emptySet()
        // A new map is built and assigned rather than mutated, so @Volatile readers see either the
        // old map or the new one whole.
        cache = cache + (list to if (was) cur - meta.id else cur + meta.id)
        // If no snapshot is loaded it stays null. An added item goes last with a null addedAt, and
        // filterNot keeps it from appearing twice.
        itemCache = itemCache?.let { s ->
            if (was) s.replace(list, s.items(list).filter { it.id != meta.id })
            else s.replace(list, s.items(list).filterNot { it.id == meta.id } +
                Item(meta.id, meta.type, meta.name, meta.poster, null))
        }
        return !was
    }

    /**
     * Removes [itemId] from [list] for the active profile. True on a 2xx
     * response, after which the in-memory mirror is updated.
     */
    fun remove(ctx: Context, list: String, itemId: String): Boolean {
        // Blank ids and unknown lists return false before any request is made.
        if (list !in LIST_NAMES || itemId.isBlank()) return false
        val profileId = ProfileClient.activeProfile?.id ?: return false
        if (cacheProfileId != profileId) {
            cacheProfileId = null
            cache = emptyMap(); itemCache = null; cacheProfileId = profileId
        }
        val deviceId = Device.deviceId(ctx) ?: return false
        val token = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
            .getString("deviceToken", null) ?: return false
        val status = Net.raw(
            "DELETE",
            "${base()}/profiles/${enc(profileId)}/lists/${enc(list)}/${enc(itemId)}?deviceId=${enc(deviceId)}",
            null,
            mapOf("X-Device-Token" to token),
        ).first
        if (status !in 200..299) return false
        cache = cache + (list to ((cache[list] ?: emptySet()) - itemId))
        itemCache = itemCache?.let { s ->
            s.replace(list, s.items(list).filter { it.id != itemId })
        }
        return true
    }

    /**
     * An unknown list name leaves the snapshot unchanged.
     */
    private fun Snapshot.replace(list: String, items: List<Item>): Snapshot = when (list) {
        WATCHLIST -> copy(watchlist = items)
        COLLECTION -> copy(collection = items)
        WATCHED -> copy(watched = items)
        else -> this
    }
}
