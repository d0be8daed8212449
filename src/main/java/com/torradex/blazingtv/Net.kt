/*
 * Wraps HttpURLConnection in blocking calls that send optional JSON, read the reply as UTF-8 text
 * and never throw. Every public call ends in raw, which returns a status and body pair. raw also
 * records, per thread, why the last request did not get a 2xx answer. getText and the two-argument
 * postJson reduce that pair to the body on success and null otherwise.
 */
package com.torradex.blazingtv

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP for the clients: call it off the main thread. Nothing here throws; a request that
 * could not be made reads as status 0 and leaves its reason in [lastFailure] for the calling thread.
 */
object Net {
    private const val TAG = "Net"
    /**
     * Kept per thread, so one thread's failure reason is never overwritten by another thread's
     * request.
     */
    private val failure = ThreadLocal<String?>()

    fun lastFailure(): String? = failure.get()

    fun getText(url: String): String? = getText(url, 8000, 25000)

    /**
     * Non-2xx answers and failed requests both give null; lastFailure tells which happened.
     */
    fun getText(url: String, connectMs: Int, readMs: Int): String? {
        val (status, body) = raw("GET", url, null, emptyMap(), connectMs, readMs)
        return if (status in 200..299) body else null
    }

    fun postJson(url: String, body: JSONObject): String? {
        val (status, text) = raw("POST", url, body)
        return if (status in 200..299) text else null
    }

    /**
     * Returns the status with the body even for errors, so callers can inspect a refusal.
     */
    fun postJson(url: String, body: JSONObject, headers: Map<String, String>): Pair<Int, String?> =
        raw("POST", url, body, headers)

    /** Status to body; a non-2xx answer's error body is read too. 0 to null when nothing was sent. */
    fun raw(
        method: String,
        url: String,
        body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
        connectTimeoutMs: Int = 8000,
        readTimeoutMs: Int = 25000,
    ): Pair<Int, String?> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("Accept", "application/json")
                // Caller headers are set after Accept, so a caller can override it.
                for ((k, v) in headers) setRequestProperty(k, v)
            }
            if (body != null) {
                // doOutput must be set before the output stream is opened; the body is written
                // before the response code is read.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream can be null when no error body is available, which gives a null text.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A 404 records "HTTP 404"; a 2xx clears any earlier reason on this thread.
            failure.set(if (status in 200..299) null else "HTTP $status")
            status to text
        } catch (e: Exception) {
            // Any exception, including a malformed URL or a timeout, is recorded as its class name
            // plus its message when it has one.
            failure.set(e.javaClass.simpleName + (e.message?.let { ": $it" } ?: ""))
            Log.w(TAG, "$method $url failed: ${failure.get()}")
            0 to null
        } finally {
            // Runs on every path, so the connection is disconnected when the call returns.
            conn?.disconnect()
        }
    }
}
