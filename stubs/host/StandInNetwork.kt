// Stand-in network of the Robolectric host (tests and the start), not app code: like a device's DNS and
// network, it sends the app's http(s) requests for every host but 127.0.0.1/localhost to the stand-in server
// (stubs/server) at 127.0.0.1:<System property standin.port>, naming the asked-for host in X-Stand-In-Host,
// path and query kept. Its HttpURLConnection takes the methods Android's takes, PATCH too (the JVM's refuses it).
package standin

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Installs, once per JVM, http and https handlers whose connections buffer any body and send the
 * request through one HttpClient per connect timeout, on the first call that needs the response.
 * Each connection caches that response and follows redirects itself; pending counts requests in
 * flight.
 */
object StandInNetwork {
    /** Requests sent and not yet answered (the start waits for none before it reads the screen). */
    val pending = AtomicInteger()
    private val clients = ConcurrentHashMap<Int, HttpClient>()
    private val restricted = setOf("connection", "content-length", "expect", "host", "upgrade")
    private val redirects = setOf(300, 301, 302, 303, 307, 308)

    /** JVM-wide and once only; the port is read at each request, so later sandboxes reach the server too. */
    @Synchronized
    fun install(port: Int) {
        System.setProperty("standin.port", port.toString())
        if (System.getProperty("standin.network") != null) return
        val http = Handler(80)
        val https = Handler(443)
        URL.setURLStreamHandlerFactory { p -> if (p == "http") http else if (p == "https") https else null }
        System.setProperty("standin.network", "on")
    }

    private class Handler(private val port: Int) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = Conn(u)
        override fun getDefaultPort() = port
    }

    // Characters a URI refuses are escaped, as Android's client does; existing %-escapes stay.
    private fun clean(s: String) = buildString {
        for (b in s.toByteArray()) {
            val c = b.toInt() and 0xff
            if (c <= 0x20 || c >= 0x7f || c.toChar() in "\"<>\\^`{|}") append("%%%02X".format(c)) else append(c.toChar())
        }
    }

    private class Conn(u: URL) : HttpURLConnection(u) {
        private var at = u
        private var verb = "GET"
        private var body: ByteArrayOutputStream? = null
        private var res: HttpResponse<InputStream>? = null

        /**
         * Any verb is taken, even after sending; the platform class refuses unknown methods with a
         * ProtocolException.
         */
        override fun setRequestMethod(method: String) { verb = method }
        override fun getRequestMethod() = verb
        override fun getURL() = at
        override fun usingProxy() = false
        override fun connect() { if (!doOutput) exchange() }
        override fun disconnect() { res?.body()?.close() }

        /**
         * doOutput is not checked here; the platform class throws ProtocolException when it is
         * false.
         */
        override fun getOutputStream(): OutputStream {
            if (verb == "GET") verb = "POST"
            return body ?: ByteArrayOutputStream().also { body = it }
        }

        override fun getResponseCode() = exchange().statusCode()
        /**
         * Gives OK for any 2xx code and an empty string otherwise, not the server's reason phrase
         * as the platform class does.
         */
        override fun getResponseMessage() = if (getResponseCode() in 200..299) "OK" else ""

        override fun getInputStream(): InputStream {
            val code = getResponseCode()
            if (code == 404 || code == 410) throw FileNotFoundException(at.toString())
            if (code >= 400) throw IOException("Server returned HTTP response code: $code for URL: $at")
            return res!!.body()
        }

        override fun getErrorStream(): InputStream? = res?.takeIf { it.statusCode() >= 400 }?.body()

        private fun fields(): List<Pair<String?, String>> = try {
            val r = exchange()
            listOf<Pair<String?, String>>(null to "HTTP/1.1 ${r.statusCode()} ${getResponseMessage()}") +
                r.headers().map().flatMap { (k, vs) -> vs.map { k to it } }
        } catch (_: IOException) {
            emptyList()
        }

        override fun getHeaderField(name: String?) = fields().lastOrNull { it.first.equals(name, true) }?.second
        override fun getHeaderField(n: Int) = fields().getOrNull(n)?.second
        override fun getHeaderFieldKey(n: Int) = fields().getOrNull(n)?.first
        override fun getHeaderFields(): Map<String?, List<String>> =
            fields().groupByTo(TreeMap(nullsFirst(String.CASE_INSENSITIVE_ORDER)), { it.first }, { it.second })

        // Follows redirects within the same scheme, as Android does, each hop through the stand-in network.
        private fun exchange(): HttpResponse<InputStream> {
            res?.let { return it }
            var method = verb
            var data = body?.toByteArray()
            repeat(21) {
                val r = send(at, method, data)
                val code = r.statusCode()
                val loc = r.headers().firstValue("Location").orElse(null)
                val next = if (instanceFollowRedirects && code in redirects && loc != null) URL(at, loc) else null
                if (next == null || next.protocol != at.protocol) return r.also { res = it }
                r.body().close()
                if (code < 307 && method != "HEAD") { method = "GET"; data = null }
                at = next
            }
            throw ProtocolException("Too many follow-up requests: 21")
        }

        private fun send(u: URL, method: String, data: ByteArray?): HttpResponse<InputStream> {
            val local = u.host == "127.0.0.1" || u.host.equals("localhost", true)
            val port = System.getProperty("standin.port")
            val uri = when {
                local -> URI("${u.protocol}://${u.authority}${clean(u.file)}")
                port == null -> throw UnknownHostException(u.host)
                else -> URI("http://127.0.0.1:$port${clean(u.file)}")
            }
            val b = HttpRequest.newBuilder(uri)
                .method(method, data?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody())
            // Here the read timeout plus the connect timeout bounds the whole exchange; the
            // platform's read timeout limits each wait for data.
            if (readTimeout > 0) b.timeout(Duration.ofMillis(readTimeout.toLong() + connectTimeout))
            for ((k, vs) in requestProperties) if (k != null && k.lowercase() !in restricted) vs.forEach { b.header(k, it) }
            if (!local) b.header("X-Stand-In-Host", u.host)
            val client = clients.getOrPut(connectTimeout) {
                HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER)
                    .apply { if (connectTimeout > 0) connectTimeout(Duration.ofMillis(connectTimeout.toLong())) }.build()
            }
            pending.incrementAndGet()
            try {
                return client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream())
            } catch (e: HttpTimeoutException) {
                throw SocketTimeoutException(e.message)
            } catch (e: InterruptedException) {
                throw InterruptedIOException(e.message)
            } finally {
                pending.decrementAndGet()
            }
        }
    }
}
