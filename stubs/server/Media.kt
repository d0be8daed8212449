// Stand-in for the media services: the Emby backend (media-backend.example), the Kodi bridge at the
// kodiBase setting (fleet.tvservice.example/kodi: add-ons, browse, resolve, repositories), the manga
// reader (manga-reader.example), fleet cores (fleet.example) and the game store (games.example),
// whose downloads carry the SHA-256 of the bytes served.
// Data: emby.json, kodi.json, manga.json, games.json and the files in img/, media/, manga/, cores/, games/.
package standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers for the media hosts with the JSON and files of the data set. Listings and searches
 * filter that fixed data with matches(). Each download is read whole from its data folder, and a
 * download's SHA-256 header is computed over the same bytes it serves.
 */
class Media(private val data: Data) {
    private val embyItems = data.obj("emby.json").getJSONArray("items").objs()
    private val kodiData = data.obj("kodi.json")
    private val mangaData = data.obj("manga.json").getJSONArray("manga").objs()
    private val gameData = data.obj("games.json")

    private fun limit(r: Req, default: Int) = r.q("limit")?.takeWhile(Char::isDigit)?.toIntOrNull() ?: default

    /** media-backend.example: /emby/latest/<type>, /emby/livetv, /emby/search, /emby/playback/<id>, /emby/stream/<id>. */
    fun emby(r: Req): Resp? {
        fun metas(items: List<JSONObject>) = json(JSONObject().put("metas", arr(items.sortedByDescending { it.str("added") }.take(limit(r, 12)).map {
            it.copy().put("id", "emby:${it.str("embyId")}").put("poster", "$MEDIA/img/emby-${it.str("embyId")}.png")
                .put("background", "$MEDIA/img/emby-${it.str("embyId")}.png").apply { remove("added") }
        })))
        r.on("GET", "emby", "latest", "*")?.let { (type) -> return metas(embyItems.filter { it.str("type") == type }) }
        if (r.on("GET", "emby", "livetv") != null) return metas(embyItems.filter { it.str("type") == "tv" })
        if (r.on("GET", "emby", "search") != null) {
            val q = r.q("q") ?: halt(400, "q is required")
            return metas(embyItems.filter { matches(q, it.str("name")) && (r.q("type")?.equals(it.str("type")) ?: true) })
        }
        r.on("GET", "emby", "playback", "*")?.let { (id) ->
            if (embyItems.none { it.str("embyId") == id }) halt(404, "unknown item")
            return json(JSONObject().put("mode", "direct").put("url", "https://media-backend.example/emby/stream/$id").put("container", "mp4"))
        }
        r.on("GET", "emby", "stream", "*")?.let { (id) ->
            val item = embyItems.firstOrNull { it.str("embyId") == id } ?: return null
            return data.file("media/${item.optString("file", "clip.mp4")}")?.let(::fileResp)
        }
        return null
    }

    private fun addon(id: String) = kodiData.getJSONArray("addons").objs().firstOrNull { it.str("id") == id } ?: halt(404, "add-on not installed: $id")
    private fun playables(a: JSONObject) = a.getJSONObject("dirs").let { d -> d.keys().asSequence().mapNotNull { d.optJSONArray(it) }.flatMap { it.objs() }.filter { !it.has("dir") }.toList() }
    private fun installed() = kodiData.getJSONArray("addons").objs().map { it.str("id") }.toSet()

    private fun kodiItem(a: JSONObject, e: JSONObject): JSONObject {
        val folder = e.has("dir")
        val path = if (folder) e.str("dir") else "/play/${e.str("id")}"
        return JSONObject().put("label", e.str("label")).put("path", path).put("url", "plugin://${a.str("id")}$path").put("isFolder", folder)
            .put("properties", JSONObject().put("IsPlayable", (!folder).toString()))
            .put("", JSONObject().put("thumb", img(e.optString("thumb", null)) ?: "/art/${a.str("icon")}"))
            .put("info", JSONObject().put("plot", e.str("plot")).put("mediatype", e.optString("mediatype", null))
                .put("year", e.optInt("year")).put("genre", e.opt("genre")))
    }

    private fun repoAddon(repo: JSONObject, a: JSONObject) = a.copy().put("", a.str("id")).put("supportedHere", a.optBoolean("supportedHere", true))
        .put("installed", a.str("id") in installed()).put("repo", repo.str("id")).put("repoName", repo.str("name"))

    /** The Kodi bridge, under the /kodi prefix of BuildConfig.KODI_BASE. */
    fun kodi(r: Req): Resp? {
        val from = if (r.seg.firstOrNull() == "kodi") 1 else 0
        r.on("GET", "art", "*", from = from)?.let { (f) -> return data.file("img/$f")?.let(::fileResp) }
        if (r.on("GET", "addons", from = from) != null) return json(JSONObject().put("addons", arr(kodiData.getJSONArray("addons").objs().map { a ->
            JSONObject().put("", a.str("id")).put("id", a.str("id")).put("name", a.str("name")).put("version", a.str("version"))
                .put("runnable", true).put("kind", a.str("kind")).put("summary", a.str("summary"))
                .put("icon", "/art/${a.str("icon")}").put("provides", a.optJSONArray("provides"))
        })))
        r.on("GET", "addons", "*", "browse", from = from)?.let { (id) ->
            val a = addon(id)
            val path = r.q("path") ?: "/"
            val dir = a.getJSONObject("dirs").opt(path)
                ?: return json(JSONObject().put("error", "no such folder: $path").put("reason", "${a.str("name")} has no folder at $path.").put("fatal", false), 404)
            val out = JSONObject().put("category", a.str("name"))
            val items = when {
                dir is JSONArray -> dir.objs()
                (dir as JSONObject).optBoolean("search") -> r.q("query")?.let { q -> playables(a).filter { matches(q, it.str("label")) } }
                    ?: return json(out.put("items", JSONArray()).put("needsUserInput", true))
                else -> return json(out.put("items", JSONArray()).put("error", dir.str("error")).put("missingDependencies", dir.optJSONArray("missing")))
            }
            return json(out.put("items", arr(items.map { kodiItem(a, it) })))
        }
        r.on("GET", "addons", "*", "resolve", from = from)?.let { (id) ->
            val a = addon(id)
            val e = playables(a).firstOrNull { "/play/${it.str("id")}" == r.q("path") } ?: return json(JSONObject().put("error", "nothing to play at ${r.q("path")}"), 404)
            val url = "$MEDIA/media/${e.str("play")}" + e.optString("headers").let { if (it.isEmpty()) "" else "|$it" }
            val props = JSONObject().apply { if (e.optBoolean("live")) put("inputstream.adaptive.is_realtime_stream", "true") }
            return json(JSONObject().put("resolved", JSONObject().put("path", url).put("mimetype", "video/mp4").put("properties", props)))
        }
        val repos = kodiData.getJSONArray("repos").objs()
        if (r.on("GET", "repos", from = from) != null) return json(JSONObject().put("repos", arr(repos.map { JSONObject().put("", it.str("id")).put("id", it.str("id")).put("name", it.str("name")) })))
        if (r.on("GET", "repos", "search", from = from) != null) {
            val q = r.q("q") ?: halt(400, "q is required")
            return json(JSONObject().put("addons", arr(repos.flatMap { repo ->
                repo.getJSONArray("addons").objs().filter { matches(q, "${it.str("id")} ${it.str("name")} ${it.str("summary")}") }.map { repoAddon(repo, it) }
            }.take(limit(r, 60)))))
        }
        r.on("GET", "repos", "*", "addons", from = from)?.let { (id) ->
            val repo = repos.firstOrNull { it.str("id") == id } ?: halt(404, "unknown repository: $id")
            val all = repo.getJSONArray("addons").objs()
            return json(JSONObject().put("total", all.size).put("addons", arr(all.take(limit(r, 60)).map { repoAddon(repo, it) })))
        }
        return null
    }

    /** manga-reader.example: search, discover, chapters, pages and their images. */
    fun manga(r: Req): Resp? {
        fun card(m: JSONObject) = JSONObject().put("id", m.str("id")).put("title", m.str("title")).put("description", m.str("description"))
            .put("year", m.optInt("year")).put("status", m.str("status")).put("cover", "/manga/cover/${m.str("id")}")
            .put("originalLanguage", m.str("originalLanguage")).put("lastChapter", m.getJSONArray("chapters").objs().lastOrNull()?.str("chapter"))
        fun chapter(id: String) = mangaData.flatMap { it.getJSONArray("chapters").objs() }.firstOrNull { it.str("id") == id } ?: halt(404, "unknown chapter")
        if (r.on("GET", "manga", "search") != null) {
            val q = r.q("q") ?: halt(400, "q is required")
            return json(JSONObject().put("manga", arr(mangaData.filter { matches(q, it.str("title")) }.take(limit(r, 10)).map(::card))))
        }
        if (r.on("GET", "manga", "discover") != null) return json(JSONObject()
            .put("popular", arr(mangaData.sortedByDescending { it.optInt("follows") }.take(limit(r, 20)).map(::card)))
            .put("latest", arr(mangaData.sortedByDescending { it.str("updatedAt") }.take(limit(r, 20)).map(::card))))
        r.on("GET", "manga", "cover", "*")?.let { (id) -> return mangaData.firstOrNull { it.str("id") == id }?.let { data.file("img/${it.str("cover")}") }?.let(::fileResp) }
        r.on("GET", "manga", "page", "*")?.let { (pid) ->
            val pages = chapter(pid.substringBeforeLast('-')).getJSONArray("pages").strs()
            return pages.getOrNull((pid.substringAfterLast('-').toIntOrNull() ?: 0) - 1)?.let { data.file("manga/$it") }?.let(::fileResp)
        }
        r.on("GET", "manga", "chapter", "*", "pages")?.let { (cid) ->
            val n = chapter(cid).getJSONArray("pages").length()
            return json(JSONObject().put("pages", arr((1..n).map { "/manga/page/$cid-$it" })))
        }
        r.on("GET", "manga", "*", "chapters")?.let { (id) ->
            val m = mangaData.firstOrNull { it.str("id") == id } ?: halt(404, "unknown manga")
            return json(JSONObject().put("chapters", arr(m.getJSONArray("chapters").objs().take(limit(r, 2000)).map { c ->
                val pages = c.getJSONArray("pages").length()
                JSONObject().put("id", c.str("id")).put("chapter", c.str("chapter")).put("title", c.str("title")).put("pages", pages).put("readable", pages > 0)
            })))
        }
        return null
    }

    /** fleet.example: the core index (one entry per core and ABI) and core downloads with X-Core-Sha256. */
    fun cores(r: Req): Resp? {
        fun file(name: String, abi: String) = data.file("cores/${name}_$abi.so")
        if (r.on("GET", "cores") != null) return json(JSONObject().put("cores", arr(gameData.getJSONArray("cores").objs().flatMap { c ->
            gameData.getJSONArray("abis").strs().map { abi ->
                val bytes = file(c.str("name"), abi)?.takeIf { c.optBoolean("cached") }?.readBytes()
                c.copy().put("abi", abi).put("noGame", c.optBoolean("noGame")).put("cached", bytes != null)
                    .put("sha256", bytes?.let(::sha256) ?: "").put("size", bytes?.size ?: 0)
            }
        })))
        val (name) = r.on("GET", "cores", "*", "download") ?: return null
        val abi = r.q("abi") ?: halt(400, "abi is required")
        val f = file(name, abi)?.takeIf { gameData.getJSONArray("cores").objs().any { it.str("name") == name && it.optBoolean("cached") } }
            ?: halt(404, "no $abi build of $name is mirrored")
        return fileResp(f, mapOf("X-Core-Sha256" to sha256(f.readBytes())))
    }

    /** games.example: the free games and their downloads with X-Game-Sha256. */
    fun games(r: Req): Resp? {
        fun file(g: JSONObject) = data.file("games/${g.str("fileName")}")?.takeIf { g.optBoolean("cached") }
        val games = gameData.getJSONArray("games").objs()
        if (r.on("GET", "games") != null) return json(JSONObject().put("games", arr(games.map { g ->
            g.copy().put("cached", file(g) != null).put("size", file(g)?.length() ?: 0)
        })))
        val (id) = r.on("GET", "games", "*", "download") ?: return null
        val f = games.firstOrNull { it.str("id") == id }?.let(::file) ?: halt(404, "game not available: $id")
        return fileResp(f, mapOf("X-Game-Sha256" to sha256(f.readBytes())))
    }
}
