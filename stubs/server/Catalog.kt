// Stand-in for the title services: the public Cinemeta and Kitsu catalogs (v3-cinemeta.strem.io,
// anime-kitsu.strem.fun), the app's add-on (addon.catalog.example), discovery shelves and MDBList
// rows (discovery.example), ratings (ratings.example), AI search (ai-search.example), the sync
// server's recent list (sync.example), roadmaps (api.roadmaps.example), the 4K upscale service
// (media-service.example) and YouTube's oEmbed check (www.youtube.com).
// Data: titles.json (titles, catalog specs, sync list) and roadmaps.json.
package standin

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the Stremio add-on protocol, the app's catalog hosts and YouTube's oEmbed from
 * titles.json and roadmaps.json. Unlike the public Cinemeta and Kitsu add-ons, every title, poster
 * and episode here comes from the local data set, and each catalog entry and video also carries
 * its id under an empty-string key.
 */
class Catalog(data: Data) {
    private val root = data.obj("titles.json")
    private val titles = root.getJSONArray("titles").objs()
    private val specs = root.getJSONObject("catalogs")
    private val roadmapData = data.obj("roadmaps.json").getJSONArray("roadmaps").objs()
    private val upscales = HashMap<String, Int>()

    private fun byId(id: String) = titles.firstOrNull { it.str("id") == id }
    fun trailerTitle(yt: String) = titles.firstOrNull { yt.isNotEmpty() && it.str("trailer") == yt }

    private fun pool(service: String) = when (service) {
        "cinemeta" -> titles.filter { it.str("id").startsWith("tt") && !it.optBoolean("adult") }
        "kitsu" -> titles.filter { it.str("id").startsWith("kitsu:") }
        else -> titles
    }

    private fun slug(t: JSONObject) = t.str("id").replace(':', '-')
    private fun poster(t: JSONObject) = "$MEDIA/img/poster-${slug(t)}.png"
    private fun backdrop(t: JSONObject) = "$MEDIA/img/backdrop-${slug(t)}.png"
    private fun firstYear(t: JSONObject) = t.str("year").take(4).toIntOrNull() ?: 0
    private fun score(t: JSONObject) = t.optString("imdbRating").toDoubleOrNull() ?: 0.0
    private fun genres(t: JSONObject) = t.optJSONArray("genres").strs()

    /** Titles a catalog spec picks: type, list, genre, status, minimum rating, then its sort. */
    private fun select(items: List<JSONObject>, spec: JSONObject, type: String? = spec.optString("type").ifEmpty { null }): List<JSONObject> {
        val out = items.filter { t ->
            (type == null || t.str("type") == type) &&
                spec.optString("list").let { it.isEmpty() || it in t.optJSONArray("lists").strs() } &&
                spec.optString("genre").let { g -> g.isEmpty() || genres(t).any { it.equals(g, true) } } &&
                spec.optString("status").let { it.isEmpty() || it == t.str("status") } &&
                score(t) >= spec.optDouble("min", 0.0)
        }
        return when (spec.optString("sort")) {
            "year" -> out.sortedByDescending(::firstYear)
            "imdbRating" -> out.sortedByDescending(::score)
            else -> out
        }
    }

    /** A catalog entry, its id under "id" and under "" (the key some clients read). */
    private fun preview(t: JSONObject, service: String): JSONObject {
        val m = JSONObject().put("id", t.str("id")).put("", t.str("id")).put("type", t.str("type")).put("name", t.str("name"))
            .put("poster", poster(t)).put("background", backdrop(t)).put("description", t.str("description"))
            .put("releaseInfo", t.str("year")).put("imdbRating", t.optString("imdbRating", null)).put("genres", t.optJSONArray("genres"))
        if (service == "addon") {
            t.optString("trailer").ifEmpty { null }?.let { m.put("trailerUrl", "$MEDIA/trailer/play/$it") }
            m.put("streamsByQuality", JSONObject().apply { streams(t.str("id")).objs().forEach { put("${it.getInt("quality_height")}p", it.str("url")) } })
        }
        return m
    }

    private fun meta(t: JSONObject, service: String): JSONObject {
        val m = preview(t, service).put("runtime", t.str("runtime")).put("cast", t.optJSONArray("cast")).put("director", t.optJSONArray("director"))
        t.optString("trailer").ifEmpty { null }?.let { yt ->
            m.put("trailers", arr(listOf(JSONObject().put("source", yt).put("type", "Trailer"))))
            m.put("trailerStreams", arr(listOf(JSONObject().put("", yt).put("title", t.str("name")))))
        }
        if (t.has("seasons")) m.put("videos", arr(videos(t)))
        return m
    }

    /** Episodes: "<id>:<season>:<episode>", or "kitsu:<n>:<episode>" numbered straight through. */
    private fun videos(t: JSONObject): List<JSONObject> {
        val id = t.str("id")
        val kitsu = id.startsWith("kitsu:")
        var n = 0
        val seasons = t.getJSONArray("seasons")
        return (0 until seasons.length()).flatMap { si ->
            seasons.getJSONArray(si).strs().mapIndexed { ei, name ->
                n++
                val vid = if (kitsu) "$id:$n" else "$id:${si + 1}:${ei + 1}"
                // Unlike Cinemeta's real air dates, each release date is derived: the title's
                // first year plus the season index, with the episode number as the month.
                JSONObject().put("id", vid).put("", vid).put("season", si + 1).put("episode", if (kitsu) n else ei + 1)
                    .put("name", name).put("thumbnail", backdrop(t)).put("overview", "${t.str("name")}: $name.")
                    .put("released", "%04d-%02d-01T00:00:00.000Z".format(firstYear(t) + si, ei + 1))
            }
        }
    }

    /** The add-on's streams for a title or one of its episodes, one per quality the title has. */
    private fun streams(id: String): JSONArray {
        val t = titles.firstOrNull { id == it.str("id") || id.startsWith(it.str("id") + ":") } ?: return JSONArray()
        val label = if (id == t.str("id")) "${t.str("name")} ${firstYear(t)}"
        else "${t.str("name")} - " + ((if (t.has("seasons")) videos(t) else emptyList()).firstOrNull { it.str("id") == id }?.str("name") ?: return JSONArray())
        val heights = t.optJSONArray("qualities")?.let { q -> List(q.length()) { q.getInt(it) } } ?: listOf(1080, 720)
        return arr(heights.map { h ->
            JSONObject().put("name", "BlazingTV ${h}p").put("title", "$label\n${h}p WEB")
                .put("url", "$MEDIA/media/${t.optString("file", "clip.mp4")}").put("quality_height", h)
        })
    }

    /** Stremio add-on protocol: /catalog|meta|stream/<type>/<id>[/<extra>].json. */
    fun stremio(r: Req, service: String): Resp? {
        if (r.method != "GET" || r.seg.size !in 3..4 || !r.seg.last().endsWith(".json")) return null
        val res = r.seg[0]
        val type = r.seg[1]
        val id = r.seg[2].removeSuffix(".json")
        val extra = r.rawSeg.getOrNull(3)?.removeSuffix(".json")?.split('&')
            ?.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }.orEmpty()
        val items = pool(service)
        return when (res) {
            "catalog" -> {
                val spec = if (service == "addon") JSONObject().put("list", id) else specs.getJSONObject(service).optJSONObject(id) ?: return null
                var list = select(items, spec, if (service == "cinemeta") type else null)
                extra["genre"]?.let { g -> list = list.filter { t -> genres(t).any { it.equals(g, true) } } }
                extra["search"]?.let { s -> list = list.filter { matches(s, it.str("name")) } }
                val page = list.drop(extra["skip"]?.toIntOrNull() ?: 0).take(root.optInt("pageSize", 20))
                json(JSONObject().put("metas", arr(page.map { preview(it, service) })))
            }
            "meta" -> json(JSONObject().put("meta", meta(items.firstOrNull { it.str("id") == id } ?: return null, service)))
            "stream" -> if (service == "addon") json(JSONObject().put("streams", streams(id))) else null
            else -> null
        }
    }

    fun discovery(r: Req): Resp? {
        r.on("GET", "discover", "filter", "*")?.let { (slug) ->
            val spec = specs.getJSONObject("shelves").optJSONObject(slug) ?: return null
            return json(JSONObject().put("items", arr(select(pool("cinemeta"), spec).map { t ->
                JSONObject().put("id", t.str("id")).put("name", t.str("name")).put("type", t.str("type"))
                    .put("poster", poster(t)).put("year", t.str("year").take(4))
            })))
        }
        r.on("GET", "catalog", "mdblist") ?: return null
        val rows = specs.getJSONArray("mdblist").objs().map { spec ->
            JSONObject().put("title", spec.str("title")).put("items", arr(select(pool("cinemeta"), spec).map { preview(it, "mdblist") }))
        }
        return json(JSONObject().put("configured", true).put("rows", arr(rows)))
    }

    fun ratings(r: Req): Resp? {
        val (kind, id) = r.on("GET", "rating", "*", "*") ?: return null
        val t = byId(id)?.takeIf { (it.str("type") == "movie") == (kind == "movie") } ?: return err(404, "not rated")
        return json(JSONObject().put("id", id).put("kind", kind).put("tier", t.str("rating")))
    }

    /** Ranks titles by the query's words in name, genres, then description and credits. */
    fun aiSearch(r: Req): Resp? {
        r.on("POST", "api", "ai-search") ?: return null
        val query = r.body?.str("query")?.trim().orEmpty()
        if (query.length < 2) return err(400, "query is required")
        val words = query.lowercase().split(Regex("\\W+")).filter { it.length > 2 && it !in STOP }
        val type = when {
            words.any { it.startsWith("movie") || it.startsWith("film") } -> "movie"
            words.any { it.startsWith("show") || it.startsWith("series") } -> "series"
            else -> null
        }
        fun rank(t: JSONObject) = words.sumOf { w ->
            (if (w in t.str("name").lowercase()) 3 else 0) + (if (genres(t).any { w in it.lowercase() }) 2 else 0) +
                (if (w in "${t.str("description")} ${t.optJSONArray("cast").strs()} ${t.optJSONArray("director").strs()}".lowercase()) 1 else 0)
        }
        val hits = pool("cinemeta").filter { type == null || it.str("type") == type }.map { it to rank(it) }
            .filter { it.second > 0 }.sortedByDescending { it.second }
        return json(arr(hits.map { (t, _) ->
            JSONObject().put("imdbId", t.str("id")).put("type", t.str("type")).put("title", t.str("name")).put("poster", poster(t))
        }))
    }

    fun sync(r: Req): Resp? {
        r.on("GET", "api", "sync", "progress", "recent") ?: return null
        return json(arr(root.getJSONArray("sync").objs().sortedByDescending { it.optLong("at") }.mapNotNull { s ->
            byId(s.str("id"))?.let { t ->
                JSONObject().put("imdbId", t.str("id")).put("type", t.str("type")).put("title", t.str("name"))
                    .put("poster", poster(t)).put("progress", s.optInt("progress"))
            }
        }))
    }

    private fun roadmapTitles(rm: JSONObject) = rm.getJSONArray("chapters").objs().flatMap { it.getJSONArray("items").strs() }.mapNotNull(::byId)

    private fun roadmapSummary(rm: JSONObject): JSONObject {
        val items = roadmapTitles(rm)
        return JSONObject().put("slug", rm.str("slug")).put("name", rm.str("name")).put("overview", rm.str("overview"))
            .put("backdrop", items.firstOrNull()?.let(::backdrop)).put("poster", items.firstOrNull()?.let(::poster))
            .put("titles", items.size).put("films", items.count { it.str("type") == "movie" })
            .put("series", items.count { it.str("type") != "movie" }).put("chapters", rm.getJSONArray("chapters").length())
    }

    fun roadmaps(r: Req): Resp? {
        if (r.on("GET", "roadmaps") != null) return json(JSONObject().put("roadmaps", arr(roadmapData.map(::roadmapSummary))))
        val (slug) = r.on("GET", "roadmaps", "*") ?: return null
        val rm = roadmapData.firstOrNull { it.str("slug") == slug } ?: return null
        val chapters = rm.getJSONArray("chapters").objs().map { c ->
            JSONObject().put("name", c.str("name")).put("note", c.str("note")).put("items", arr(c.getJSONArray("items").strs().mapNotNull(::byId).map { t ->
                JSONObject().put("id", t.str("id")).put("name", t.str("name")).put("type", if (t.str("type") == "movie") "movie" else "series")
                    .put("year", t.str("year").take(4)).put("runtime", t.str("runtime").substringBefore(' ').toIntOrNull() ?: 0)
                    .put("seasons", t.optJSONArray("seasons")?.length() ?: 0).put("poster", poster(t)).put("backdrop", backdrop(t))
                    .put("overview", t.str("description")).put("rating", t.str("imdbRating"))
            }))
        }
        return json(roadmapSummary(rm).put("chapters", arr(chapters)))
    }

    /** Upscale requests are counted per title (case-insensitive). */
    @Synchronized
    fun upscale(r: Req): Resp? {
        if (r.on("POST", "api", "upscale", "request") != null) {
            val b = r.body ?: return err(400, "JSON body required")
            val title = b.str("title").trim()
            if (title.isEmpty()) return err(400, "title is required")
            val n = (upscales[title.lowercase()] ?: 0) + 1
            upscales[title.lowercase()] = n
            return json(JSONObject().put("status", "queued").put("title", title).put("media_type", b.optString("media_type", "movie"))
                .put("count", n).put("message", "Queued for a 4K upscale. Requested $n ${if (n == 1) "time" else "times"}."))
        }
        r.on("GET", "api", "upscale", "status") ?: return null
        val title = r.q("title")?.trim() ?: return err(400, "title is required")
        return json(JSONObject().put("title", title).put("count", upscales[title.lowercase()] ?: 0))
    }

    /** Answers only for the data's trailer ids, as YouTube does only for embeddable videos. */
    fun oembed(r: Req): Resp? {
        r.on("GET", "oembed") ?: return null
        // Only the v= parameter of a watch URL is read, so a short youtu.be link, which YouTube's
        // oEmbed accepts, gets 404 here.
        val v = r.q("url")?.substringAfter("v=", "")?.substringBefore('&').orEmpty()
        val t = trailerTitle(v) ?: return err(404, "Not Found")
        // Unlike YouTube's reply, this one has no author, width or height fields. Its title is
        // built from the data's title name, and its thumbnail is the title's backdrop image rather
        // than a video frame.
        return json(JSONObject().put("type", "video").put("version", "1.0").put("title", "${t.str("name")} - Official Trailer")
            .put("provider_name", "YouTube").put("thumbnail_url", backdrop(t))
            .put("html", "<iframe src=\"https://www.youtube.com/embed/$v\"></iframe>"))
    }

    private companion object {
        val STOP = setOf("the", "and", "for", "with", "about", "that", "something", "some", "like", "want", "watch")
    }
}
