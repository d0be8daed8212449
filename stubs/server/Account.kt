// Stand-in for the account services: the profile/device server (server.example: device
// registration, profiles, PIN checks and unlock tokens, progress, the add-on URL secret, live TV
// and playlist sources), the lists backend (backend.example) and telemetry (telemetry.example).
// All three share one device registry. Data: account.json, live.json (and titles.json for names).
package standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every record in memory, seeded once from the JSON data at construction, so changes last
 * only as long as the instance. The public handlers are synchronized and return null for a request
 * they do not serve, so the caller can offer it elsewhere; errors go out through halt with a
 * status and message. A device first registers to get a token, and auth then requires deviceId and
 * that token on every other call. A correct PIN sent to verify yields an unlock token, passed as
 * unlockToken, that PATCH and DELETE need to loosen or remove a PIN profile; repeated wrong PINs
 * lock the profile for a while. Guides are built by repeating each channel's programme list from
 * every UTC midnight.
 */
class Account(data: Data) {
    private class Device(val id: String, var approved: Boolean, var token: String? = null, val sources: MutableList<JSONObject> = mutableListOf())

    private val cfg = data.obj("account.json")
    private val liveData = data.obj("live.json")
    private val names = data.obj("titles.json").getJSONArray("titles").objs().associateBy { it.str("id") }
    private val devices = cfg.getJSONArray("devices").objs().associate { it.str("id") to Device(it.str("id"), it.optBoolean("approved")) }.toMutableMap()
    private val profiles = cfg.getJSONArray("profiles").objs().toMutableList()
    private val lists = HashMap<String, MutableMap<String, MutableList<JSONObject>>>()
    private val progress = HashMap<String, JSONObject>()
    private val secrets = HashMap<String, String>()
    private val failures = HashMap<String, Int>()
    private val lockedUntil = HashMap<String, Long>()
    private val unlocks = HashMap<String, Pair<String, Long>>()
    private val events = LinkedHashMap<String, Int>()
    private val eventKeys = HashSet<String>()

    init {
        fun item(o: JSONObject) = names[o.str("id")].let { t ->
            o.copy().put("type", o.optString("type", t?.str("type") ?: "movie")).put("name", o.optString("name", t?.str("name") ?: ""))
                .put("poster", o.optString("poster", t?.let { "$MEDIA/img/poster-${it.str("id").replace(':', '-')}.png" } ?: ""))
        }
        cfg.optJSONObject("lists")?.let { all ->
            all.keys().forEach { pid -> all.getJSONObject(pid).let { l -> lists[pid] = l.keys().asSequence().associateWith { l.getJSONArray(it).objs().map(::item).toMutableList() }.toMutableMap() } }
        }
        cfg.optJSONObject("progress")?.let { all ->
            all.keys().forEach { pid ->
                progress[pid] = JSONObject().put("items", arr(all.getJSONArray(pid).objs().map { o -> item(o).put("", o.str("id")).apply { remove("id") } }))
            }
        }
    }

    private fun rand(n: Int) = UUID.randomUUID().toString().replace("-", "").take(n)
    private fun now() = System.currentTimeMillis()

    /** The calling device: deviceId known, X-Device-Token its current token, approved unless told otherwise. */
    private fun auth(r: Req, approved: Boolean = true): Device {
        val d = devices[r.q("deviceId") ?: halt(400, "deviceId is required")] ?: halt(404, "unknown device")
        if (d.token == null || r.header("X-Device-Token") != d.token) halt(401, "device token rejected")
        if (approved && !d.approved) halt(403, "device pending approval")
        return d
    }

    /** A known id gets a fresh token; an unknown one is refused (401); none registers a new device. */
    private fun register(r: Req): Resp {
        val b = r.body ?: halt(400, "JSON body required")
        if (b.str("model").isEmpty()) halt(400, "model is required")
        val asked = b.optString("deviceId").ifEmpty { null }
        val d = if (asked != null) devices[asked] ?: halt(401, "unknown device")
        else Device("dev-" + rand(12), cfg.optBoolean("autoApprove", true)).also { devices[it.id] = it }
        d.token = "dt-" + rand(32)
        return json(JSONObject().put("deviceId", d.id).put("deviceToken", d.token).put("approved", d.approved))
    }

    private fun profile(id: String) = profiles.firstOrNull { it.str("id") == id } ?: halt(404, "profile not found")

    private fun public(p: JSONObject) = p.copy().put("hasPin", p.has("pin")).put("isKids", p.optBoolean("isKids"))
        .put("allowAdult", p.optBoolean("allowAdult")).put("maxRating", p.optString("maxRating", "teen")).apply { remove("pin") }

    /** Applies a create/patch body; raising the rating, enabling adult or changing the PIN of a PIN profile needs [unlocked]. */
    private fun change(p: JSONObject, b: JSONObject, unlocked: Boolean) {
        val locked = !unlocked && p.has("pin")
        if (b.has("name")) p.put("name", b.str("name").trim().ifEmpty { halt(400, "name is required") })
        if (b.has("avatar")) p.put("avatar", b.str("avatar"))
        if (b.has("pin")) {
            if (locked) halt(403, "PIN unlock required")
            if (b.isNull("pin")) p.put("allowAdult", false).remove("pin")
            else p.put("pin", b.str("pin").takeIf { it.matches(Regex("\\d{4,8}")) } ?: halt(400, "PIN must be 4 to 8 digits"))
        }
        if (b.has("maxRating")) {
            val m = b.str("maxRating")
            if (m !in RATINGS) halt(400, "unknown rating: $m")
            if (locked && RATINGS.indexOf(m) > RATINGS.indexOf(p.optString("maxRating", "teen"))) halt(403, "PIN unlock required")
            p.put("maxRating", m)
        }
        if (b.optBoolean("allowAdult") && !p.optBoolean("allowAdult")) {
            if (locked) halt(403, "PIN unlock required")
            if (!p.has("pin")) halt(400, "adult access needs a PIN")
        }
        if (b.has("allowAdult")) p.put("allowAdult", b.optBoolean("allowAdult"))
        if (b.has("isKids")) p.put("isKids", b.optBoolean("isKids"))
        if (p.optBoolean("isKids")) p.put("maxRating", "general").put("allowAdult", false)
    }

    /** True for a live unlock token of this profile; a wrong, foreign or expired one is refused. */
    private fun unlocked(r: Req, p: JSONObject): Boolean {
        val t = r.q("unlockToken") ?: return false
        val (pid, until) = unlocks[t] ?: halt(403, "unlock token not recognised")
        if (pid != p.str("id")) halt(403, "unlock token belongs to another profile")
        if (until <= now()) {
            unlocks.remove(t)
            halt(403, "unlock token expired")
        }
        return true
    }

    private fun verify(r: Req, p: JSONObject): Resp {
        val pid = p.str("id")
        if (!p.has("pin")) halt(400, "this profile has no PIN")
        lockedUntil[pid]?.let { if (it > now()) return json(JSONObject().put("ok", false).put("attemptsLeft", 0).put("lockedUntil", isoNow(it)), 423) }
        lockedUntil.remove(pid)
        if (r.body?.str("pin") == p.str("pin")) {
            failures.remove(pid)
            val token = "ut-" + rand(24)
            val until = (now() + cfg.optLong("unlockSeconds", 600) * 1000) / 1000 * 1000
            unlocks[token] = pid to until
            return json(JSONObject().put("ok", true).put("unlockToken", token).put("expiresAt", isoNow(until)))
        }
        val left = cfg.optInt("pinAttempts", 3) - ((failures[pid] ?: 0) + 1)
        failures[pid] = (failures[pid] ?: 0) + 1
        if (left > 0) return json(JSONObject().put("ok", false).put("attemptsLeft", left), 403)
        failures.remove(pid)
        val until = (now() + cfg.optLong("lockSeconds", 300) * 1000) / 1000 * 1000
        lockedUntil[pid] = until
        return json(JSONObject().put("ok", false).put("attemptsLeft", 0).put("lockedUntil", isoNow(until)), 423)
    }

    /** server.example */
    @Synchronized
    fun server(r: Req): Resp? {
        if (r.on("POST", "agent", "register") != null) return register(r)
        if (r.seg.firstOrNull() !in setOf("profiles", "account", "live", "device")) return null
        val device = auth(r)
        if (r.on("GET", "profiles") != null) return json(JSONObject().put("profiles", arr(profiles.map(::public))))
        if (r.on("POST", "profiles") != null) {
            val b = r.body ?: halt(400, "JSON body required")
            if (b.str("name").isBlank()) halt(400, "name is required")
            if (profiles.size >= cfg.optInt("maxProfiles", 6)) halt(409, "profile limit reached")
            if (profiles.any { it.str("name").equals(b.str("name").trim(), true) }) halt(409, "a profile with that name already exists")
            val p = JSONObject().put("id", "p-" + rand(8)).put("maxRating", "teen").put("createdAt", isoNow())
            change(p, b, unlocked = true)
            profiles += p
            return json(JSONObject().put("profile", public(p)), 201)
        }
        r.on("PATCH", "profiles", "*")?.let { (id) ->
            val p = profile(id)
            val next = p.copy().also { change(it, r.body ?: halt(400, "JSON body required"), unlocked(r, p)) }
            if (profiles.any { it !== p && it.str("name").equals(next.str("name"), true) }) halt(409, "a profile with that name already exists")
            profiles[profiles.indexOf(p)] = next
            return json(JSONObject().put("profile", public(next)))
        }
        r.on("DELETE", "profiles", "*")?.let { (id) ->
            val p = profile(id)
            if (p.has("pin") && !unlocked(r, p)) halt(403, "PIN unlock required")
            profiles.remove(p)
            lists.remove(id); progress.remove(id)
            return json(JSONObject().put("ok", true))
        }
        r.on("POST", "profiles", "*", "verify")?.let { (id) -> return verify(r, profile(id)) }
        r.on("GET", "profiles", "*", "progress")?.let { (id) ->
            profile(id)
            return json(JSONObject().put("progress", progress[id] ?: JSONObject().put("items", JSONArray())))
        }
        r.on("PUT", "profiles", "*", "progress")?.let { (id) ->
            profile(id)
            val b = r.body ?: halt(400, "JSON body required")
            if (b.has("items") && b.optJSONArray("items") == null) halt(400, "items must be an array")
            progress[id] = b
            return json(JSONObject().put("ok", true).put("items", b.optJSONArray("items")?.length() ?: 0))
        }
        r.on("GET", "account", "secret", "*")?.let { (k) ->
            return json(JSONObject().put("present", k in secrets).put("value", secrets[k]))
        }
        r.on("PUT", "account", "secret", "*")?.let { (k) ->
            secrets[k] = r.body?.str("value")?.trim()?.ifEmpty { null } ?: halt(400, "value is required")
            return json(JSONObject().put("ok", true))
        }
        r.on("DELETE", "account", "secret", "*")?.let { (k) -> return json(JSONObject().put("ok", true).put("removed", secrets.remove(k) != null)) }
        if (r.on("POST", "device", "live", "sources") != null) return addSource(r, device)
        return if (r.seg[0] == "live") live(r) else null
    }

    private fun addSource(r: Req, d: Device): Resp {
        val b = r.body ?: halt(400, "JSON body required")
        val kind = b.str("kind")
        if (kind !in setOf("m3u", "xtream")) halt(400, "unknown source kind: $kind")
        if (b.str("name").isBlank()) halt(400, "name is required")
        if (!b.str("url").matches(Regex("https?://.+"))) halt(400, "a playlist URL is required")
        if (kind == "xtream" && (b.str("username").isEmpty() || b.str("password").isEmpty())) halt(400, "username and password are required")
        if (d.sources.size >= cfg.optInt("maxLiveSources", 3)) halt(429, "too many playlists")
        val s = JSONObject().put("id", "src-" + rand(8)).put("kind", kind).put("name", b.str("name")).put("url", b.str("url"))
        d.sources += s
        return json(JSONObject().put("ok", true).put("source", s), 201)
    }

    private val channels get() = liveData.getJSONArray("channels").objs()
    private fun channel(c: JSONObject) = JSONObject().put("id", c.str("id")).put("name", c.str("name")).put("logo", "$MEDIA/img/logo-${c.str("id")}.png")
        .put("group", c.str("group")).put("country", c.str("country")).put("categories", c.optJSONArray("categories"))
        .put("streamCount", c.optJSONArray("streams")?.length() ?: 0).put("hasGuide", c.has("programmes"))

    /** A channel's programmes overlapping [from, to): its list repeats from each UTC midnight, cut at the next. */
    private fun schedule(c: JSONObject, from: Long, to: Long): List<JSONObject> {
        val progs = c.optJSONArray("programmes") ?: return emptyList()
        val out = ArrayList<JSONObject>()
        var day = from / DAY * DAY
        while (day < to) {
            var t = day
            var i = 0
            while (t < day + DAY && t < to) {
                val p = progs.getJSONArray(i++ % progs.length())
                val end = minOf(t + p.getInt(1) * 60_000L, day + DAY)
                if (end > from) out += JSONObject().put("start", isoNow(t)).put("stop", isoNow(end)).put("title", p.getString(0))
                    .put("category", p.optString(2)).put("desc", "${p.getString(0)} on ${c.str("name")}.").put("startMs", t).put("stopMs", end)
                t = end
            }
            day += DAY
        }
        return out
    }

    private fun live(r: Req): Resp? {
        val all = channels
        if (r.on("GET", "live", "groups") != null) {
            val groups = liveData.getJSONObject("groups")
            return json(JSONObject().put("groups", arr(groups.keys().asSequence().map { g ->
                JSONObject().put("id", g).put("name", groups.getString(g)).put("count", all.count { it.str("group") == g })
            }.toList())))
        }
        if (r.on("GET", "live", "channels") != null) {
            val list = all.filter { c ->
                (r.q("group")?.let { it == c.str("group") } ?: true) && (r.q("country")?.equals(c.str("country"), true) ?: true) &&
                    (r.q("q")?.let { matches(it, c.str("name")) } ?: true) && (r.q("healthy") != "1" || c.optBoolean("healthy", true)) &&
                    (r.q("withGuide") != "1" || c.has("programmes"))
            }
            val page = list.drop(r.q("skip")?.toIntOrNull() ?: 0).take(r.q("limit")?.toIntOrNull() ?: 100)
            return json(JSONObject().put("total", list.size).put("channels", arr(page.map(::channel))))
        }
        r.on("GET", "live", "stream", "*")?.let { (id) ->
            val c = all.firstOrNull { it.str("id") == id } ?: halt(404, "unknown channel")
            return json(JSONObject().put("streams", arr(c.optJSONArray("streams").objs().map { s ->
                JSONObject().put("url", "$MEDIA/media/${s.optString("file", "clip.mp4")}").put("quality", s.str("quality"))
                    .put("label", s.str("label")).put("format", "mp4").put("referrer", s.str("referrer")).put("userAgent", s.str("userAgent"))
            })))
        }
        val wanted = (r.q("channels") ?: return null).split(',').mapNotNull { id -> all.firstOrNull { it.str("id") == id } }
        val now = now()
        if (r.on("GET", "live", "guide") != null) {
            val from = r.q("from")?.let(::parseIso) ?: (now / DAY * DAY)
            val to = r.q("to")?.let(::parseIso) ?: (from + DAY)
            return json(JSONObject().put("guide", JSONObject().apply {
                wanted.forEach { c -> put(c.str("id"), arr(schedule(c, from, to).onEach { it.remove("startMs"); it.remove("stopMs") })) }
            }))
        }
        if (r.on("GET", "live", "now") != null) return json(JSONObject().put("now", JSONObject().apply {
            wanted.forEach { c ->
                schedule(c, now, now + 1).firstOrNull()?.let { p ->
                    put(c.str("id"), p.put("progress", (now - p.getLong("startMs")).toDouble() / (p.getLong("stopMs") - p.getLong("startMs"))).apply { remove("startMs"); remove("stopMs") })
                }
            }
        }))
        return null
    }

    /** backend.example: per-profile watchlist / collection / watched. */
    @Synchronized
    fun lists(r: Req): Resp? {
        if (r.seg.size < 3 || r.seg[0] != "profiles" || r.seg[2] != "lists") return null
        auth(r)
        val pid = profile(r.seg[1]).str("id")
        val mine = lists.getOrPut(pid) { HashMap() }
        if (r.on("GET", "profiles", "*", "lists") != null) return json(JSONObject().apply { LISTS.forEach { put(it, arr(mine[it].orEmpty())) } })
        r.on("POST", "profiles", "*", "lists", "*")?.let { (_, name) ->
            if (name !in LISTS) halt(404, "unknown list: $name")
            val b = r.body ?: halt(400, "JSON body required")
            val id = b.str("id").trim().ifEmpty { halt(400, "id is required") }
            val item = JSONObject().put("id", id).put("type", b.optString("type", "movie")).put("name", b.str("name"))
                .put("poster", b.str("poster")).put("addedAt", isoNow())
            mine.getOrPut(name) { mutableListOf() }.apply { removeAll { it.str("id") == id }; add(0, item) }
            return json(JSONObject().put("ok", true).put("item", item), 201)
        }
        r.on("DELETE", "profiles", "*", "lists", "*", "*")?.let { (_, name, id) ->
            if (mine[name]?.removeAll { it.str("id") == id } != true) halt(404, "not in $name: $id")
            return json(JSONObject().put("ok", true))
        }
        return null
    }

    /** telemetry.example: batches are accepted from any registered device; events are counted by name, once per key. */
    @Synchronized
    fun telemetry(r: Req): Resp? {
        r.on("POST", "events") ?: return null
        auth(r, approved = false)
        val batch = r.body?.optJSONArray("events") ?: halt(400, "events array required")
        var accepted = 0
        for (i in 0 until batch.length()) {
            val e = batch.optJSONObject(i) ?: continue
            if (e.str("name").isEmpty() || !eventKeys.add(e.optString("key", "$i-${rand(8)}"))) continue
            events[e.str("name")] = (events[e.str("name")] ?: 0) + 1
            accepted++
        }
        return json(JSONObject().put("accepted", accepted).put("total", events.values.sum()))
    }

    @Synchronized
    fun telemetryCounts() = JSONObject().apply { events.forEach { (k, v) -> put(k, v) } }

    private companion object {
        const val DAY = 86_400_000L
        val RATINGS = listOf("general", "teen", "mature", "adult")
        val LISTS = listOf("watchlist", "collection", "watched")

        fun parseIso(s: String): Long? = runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(s)?.time
        }.getOrNull()
    }
}
