// Stand-in for every remote service the app calls (its own hosts under .example and the public
// catalog, oEmbed and media hosts): one HTTP server on 127.0.0.1 that the stand-in network
// (stubs/host) sends the app's requests to, naming the asked-for host in X-Stand-In-Host.
// This file is the plumbing, the dispatch on that host and the media host (media-host.example);
// the services are in Account.kt, Catalog.kt and Media.kt, their data in stubs/data.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    const val HOST_HEADER = "X-Stand-In-Host"
    private const val CONTROL = "stand-in.control"

    /** Starts the server once per JVM and returns its port (kept in System property standin.port). */
    fun start(): Int {
        synchronized(System.getProperties()) {
            System.getProperty("standin.port")?.toIntOrNull()?.let { return it }
            val hosts = Hosts(File(System.getProperty("standin.data") ?: "stubs/data"))
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { hosts.serve(it) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            server.start()
            System.setProperty("standin.port", server.address.port.toString())
            return server.address.port
        }
    }

    /** Drops every change made since start (devices, profiles, lists, counts): back to the data set. */
    fun reset() {
        Socket(InetAddress.getLoopbackAddress(), start()).use { s ->
            s.getOutputStream().write("POST /reset HTTP/1.1\r\nHost: x\r\n$HOST_HEADER: $CONTROL\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            s.getInputStream().readBytes()
        }
    }

    private class Hosts(val dir: File) {
        @Volatile var data = Data(dir)
        @Volatile var account = Account(data)
        @Volatile var catalog = Catalog(data)
        @Volatile var media = Media(data)

        fun serve(ex: HttpExchange) {
            val resp = try {
                val req = Req(ex)
                route(req) ?: err(404, "no route for ${req.method} ${req.host}${req.path}")
            } catch (h: Halt) {
                h.resp
            } catch (e: Exception) {
                err(500, e.toString())
            }
            send(ex, resp)
        }

        fun route(r: Req): Resp? = when (r.host) {
            CONTROL -> when {
                r.on("POST", "reset") != null -> synchronized(this) {
                    data = Data(dir); account = Account(data); catalog = Catalog(data); media = Media(data)
                    json(JSONObject().put("ok", true))
                }
                r.on("GET", "telemetry") != null -> json(account.telemetryCounts())
                else -> null
            }
            "server.example" -> account.server(r)
            "backend.example" -> account.lists(r)
            "telemetry.example" -> account.telemetry(r)
            "v3-cinemeta.strem.io" -> catalog.stremio(r, "cinemeta")
            "anime-kitsu.strem.fun" -> catalog.stremio(r, "kitsu")
            "addon.catalog.example", "addon.tvservice.example" -> catalog.stremio(r, "addon")
            "discovery.example" -> catalog.discovery(r)
            "ratings.example" -> catalog.ratings(r)
            "ai-search.example" -> catalog.aiSearch(r)
            "sync.example" -> catalog.sync(r)
            "api.roadmaps.example" -> catalog.roadmaps(r)
            "media-service.example" -> catalog.upscale(r)
            "www.youtube.com" -> catalog.oembed(r)
            "media-host.example" -> mediaHost(r)
            "media-backend.example" -> media.emby(r)
            "fleet.tvservice.example" -> media.kodi(r)
            "fleet.example" -> media.cores(r)
            "games.example" -> media.games(r)
            "manga-reader.example" -> media.manga(r)
            else -> null
        }

        /** Posters and images (/img), media files (/media) and trailers by their YouTube id. */
        fun mediaHost(r: Req): Resp? {
            r.on("GET", "img", "*")?.let { return data.file("img/${it[0]}")?.let(::fileResp) }
            r.on("GET", "media", "*")?.let { return data.file("media/${it[0]}")?.let(::fileResp) }
            r.on("GET", "trailer", "play", "*")?.let { (yt) ->
                return if (catalog.trailerTitle(yt) == null) null else data.file("media/trailer.mp4")?.let(::fileResp)
            }
            return null
        }
    }
}

/** The data set: stubs/data, or System property standin.data. */
class Data(val dir: File) {
    fun obj(name: String) = JSONObject(File(dir, name).readText())
    fun file(rel: String): File? = File(dir, rel).takeIf { it.isFile && it.canonicalPath.startsWith(dir.canonicalPath + File.separator) }
}

/** One request as the app sent it: the asked-for host, method, decoded path segments and query, body. */
class Req(ex: HttpExchange) {
    val method: String = (ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod).uppercase().let { if (it == "HEAD") "GET" else it }
    val host: String = (ex.requestHeaders.getFirst(StandInServer.HOST_HEADER) ?: ex.requestHeaders.getFirst("Host") ?: "")
        .substringBefore(':').lowercase()
    val path: String = ex.requestURI.rawPath
    val rawSeg: List<String> = path.split('/').filter { it.isNotEmpty() }
    val seg: List<String> = rawSeg.map { URLDecoder.decode(it, "UTF-8") }
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    private val headers = ex.requestHeaders
    private val bytes = ex.requestBody.readBytes()
    val body: JSONObject? by lazy { runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() }
    val bodyText get() = String(bytes, Charsets.UTF_8)

    fun header(name: String): String? = headers.getFirst(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }

    /** The "*" segments when method and path match the pattern, else null. */
    fun on(m: String, vararg pattern: String, from: Int = 0): List<String>? {
        if (m != method || seg.size - from != pattern.size) return null
        val out = ArrayList<String>()
        pattern.forEachIndexed { i, p -> if (p == "*") out += seg[from + i] else if (p != seg[from + i]) return null }
        return out
    }
}

class Resp(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap(), val ranged: Boolean = false)

fun json(v: Any, status: Int = 200) = Resp(status, v.toString().toByteArray(), "application/json; charset=utf-8")
fun err(status: Int, msg: String) = json(JSONObject().put("error", msg), status)

/** Ends a request early with an error answer. */
class Halt(val resp: Resp) : Exception()
fun halt(status: Int, msg: String): Nothing = throw Halt(err(status, msg))

fun fileResp(f: File, headers: Map<String, String> = emptyMap()) = Resp(200, f.readBytes(), when (f.extension) {
    "png" -> "image/png"
    "mp4" -> "video/mp4"
    "json" -> "application/json"
    else -> "application/octet-stream"
}, headers, ranged = true)

private fun send(ex: HttpExchange, r: Resp) {
    var status = r.status
    var bytes = r.bytes
    val h = ex.responseHeaders
    h.add("Content-Type", r.type)
    r.headers.forEach { (k, v) -> h.add(k, v) }
    if (r.ranged) {
        h.add("Accept-Ranges", "bytes")
        // Only a single bytes=a-b range is honoured. A header asking for several ranges fails this
        // match and gets the whole file with 200, which HTTP allows a server to do.
        Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range") ?: "")?.destructured?.let { (a, b) ->
            val start = a.toIntOrNull() ?: (bytes.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0)
            val end = if (a.isEmpty()) bytes.size - 1 else (b.toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
            if (start >= bytes.size || end < start) {
                status = 416; h.add("Content-Range", "bytes */${bytes.size}"); bytes = ByteArray(0)
            } else {
                status = 206; h.add("Content-Range", "bytes $start-$end/${bytes.size}"); bytes = bytes.copyOfRange(start, end + 1)
            }
        }
    }
    val noBody = ex.requestMethod == "HEAD" || bytes.isEmpty()
    ex.sendResponseHeaders(status, if (noBody) -1 else bytes.size.toLong())
    if (!noBody) ex.responseBody.write(bytes)
    ex.close()
}

const val MEDIA = "https://media-host.example"

/** A data image name as the URL the app loads it from. */
fun img(name: String?): String? = when {
    name.isNullOrBlank() -> null
    name.startsWith("http") || name.startsWith("/") -> name
    else -> "$MEDIA/img/$name"
}

fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else List(length()) { optString(it) }
fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
fun JSONObject.copy() = JSONObject(toString())
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)

/** True when every word of the query occurs in the text. */
fun matches(query: String, text: String): Boolean {
    val t = text.lowercase()
    return query.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }.all { it in t }
}

fun isoNow(ms: Long = System.currentTimeMillis()): String =
    java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(ms))
