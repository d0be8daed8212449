/*
 * Collects named events with filtered scalar properties in a bounded in-memory buffer and sends
 * them in batches. init starts a session, records the first events and schedules a single daemon
 * worker. Every 30 seconds that worker counts a tick, adds a heartbeat on every 30th tick, and
 * flushes. log appends under the buffer lock and queues an extra flush once 25 events are waiting.
 * flushNow takes the buffer, needs a device id and a stored device token, and posts the batch at
 * most twice.
 */
package com.torradex.blazingtv

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Production telemetry for the Fire-TV client.
 *
 * Best-effort and fail-silent: events are buffered and sent as one batched POST,
 * with a single retry on failure.
 *
 * Cadence: app_open + immediate heartbeat on init, a heartbeat every 30 ticks (15 min),
 * flush every 30s or at 25 buffered.
 */
object Telemetry {
    /**
     * When the buffer exceeds this, the oldest events are evicted first.
     */
    private const val MAX_BUFFER = 200
    private const val FLUSH_AT = 25
    private const val FLUSH_SECONDS = 30L
    /**
     * The first tick comes 30 seconds after init, so tick 30 (the next heartbeat) comes at 15
     * minutes.
     */
    private const val HEARTBEAT_TICKS = 30 // one tick == FLUSH_SECONDS; 30 ticks = 15 min

    /**
     * With one thread, flushes never overlap, and as a daemon it does not keep the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "blazing-telemetry").also { it.isDaemon = true }
    }
    /**
     * Every read and write happens inside synchronized(buffer).
     */
    private val buffer = ArrayList<JSONObject>()
    private val counter = AtomicInteger(0)
    private val ticks = AtomicInteger(0)
    /**
     * Only changed under the buffer lock, and reset once the next flush has reported it.
     */
    @Volatile private var dropped = 0

    @Volatile private var started = false
    @Volatile private var sessionId = ""
    @Volatile private var profileId: String? = null
    @Volatile private var appVersion: String? = ""
    /**
     * Lets a size-triggered flush, which has no context, reuse the one from the previous flush.
     */
    @Volatile private var lastContext: Context? = null

    // Contract rule 6 — client-side denylist; refuse stream-bearing props loudly.
    private val FORBIDDEN =
        Regex("url|token|secret|pass|pin|auth|cookie|magnet|hash|key|href|link", RegexOption.IGNORE_CASE)

    fun init(ctx: Context) {
        if (started) return
        started = true
        // Produces "s_" plus the first 16 hex characters of a random UUID.
        sessionId = "s_" + UUID.randomUUID().toString().replace("-", "").take(16)
        appVersion = runCatching { BuildConfig.VERSION_NAME }.getOrNull()
        log("app_open", mapOf("cold" to true))
        log("heartbeat") // immediate first beat
        // Holding the application context avoids retaining an Activity.
        val appContext = ctx.applicationContext
        worker.scheduleWithFixedDelay({
            // An exception escaping the task would cancel all later runs of
            // scheduleWithFixedDelay.
            try {
                if (ticks.incrementAndGet() % HEARTBEAT_TICKS == 0) log("heartbeat")
                flushNow(appContext)
            } catch (_: Throwable) {
            }
        }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
    }

    fun setProfile(id: String?) {
        // A blank id clears the profile, the same as null.
        profileId = id?.takeIf { it.isNotBlank() }
    }

    /** Record one event. Never throws; drops silently on any failure. */
    fun log(name: String, props: Map<String, Any?> = emptyMap()) {
        if (name.isBlank()) return
        try {
            val p = JSONObject()
            for ((k, v) in props) {
                // This is a substring match, so keys like "thumbUrl" or "monkey" are refused as
                // well.
                if (FORBIDDEN.containsMatchIn(k)) {
                    Log.w("Telemetry", "refused prop '$k' on $name (contract rule 6)")
                    continue
                }
                when (v) {
                    null -> {} // skip
                    is String -> p.put(k, v.take(512))
                    is Number, is Boolean -> p.put(k, v)
                    else -> {} // other non-scalars: skip rather than stringify blind
                }
            }
            val nowS = System.currentTimeMillis() / 1000L
            // The counter keeps keys distinct within one second, for example firetv_<id>_1000_7,
            // then firetv_<id>_1000_8.
            val key = "firetv_${sessionId.removePrefix("s_")}_${nowS}_${counter.incrementAndGet()}"
            val ev = JSONObject().put("key", key).put("ts", nowS).put("name", name).put("props", p)
            synchronized(buffer) {
                buffer.add(ev)
                // For example, the 201st event evicts the oldest one and counts one drop.
                while (buffer.size > MAX_BUFFER) { // a dead server can't grow memory
                    buffer.removeAt(0)
                    dropped++
                }
                // Each log call at 25 or more events queues another flush, and later queued
                // flushes find an empty buffer and return.
                if (buffer.size >= FLUSH_AT) worker.execute { flushNow(null) }
            }
        } catch (_: Throwable) {
        }
    }

    /** Flush the buffer on the worker thread. */
    fun flush(ctx: Context) {
        val appContext = ctx.applicationContext
        try {
            // execute throws once the worker has been shut down, and that is swallowed here.
            worker.execute { flushNow(appContext) }
        } catch (_: Throwable) {
        }
    }

    private fun flushNow(ctx: Context?) {
        // With no context now or before, the buffer is left intact for a later flush.
        val c = ctx ?: lastContext ?: return
        lastContext = c
        val batch: List<JSONObject>
        synchronized(buffer) {
            if (buffer.isEmpty()) return
            // The copy lets the network call run outside the lock while log keeps appending.
            batch = ArrayList(buffer)
            buffer.clear()
            if (dropped > 0) {
                Log.w("Telemetry", "dropped $dropped event(s) at the $MAX_BUFFER cap")
                dropped = 0
            }
        }
        val deviceId = Device.deviceId(c)
        if (deviceId.isNullOrBlank()) return // unenrolled: the batch is dropped
        val token = (c.getSharedPreferences("blazing", Context.MODE_PRIVATE)
            .getString("deviceToken", null))
        if (token.isNullOrBlank()) return // no device token: the batch is dropped
        val body = JSONObject()
            .put("platform", "firetv")
            .put("appVersion", appVersion)
            .put("sessionId", sessionId)
            .put("events", JSONArray(batch))
        profileId?.let { body.put("profileId", it) }
        val url = "${"https://telemetry.example".trimEnd('/')}/events?deviceId=${
            URLEncoder.encode(deviceId, "UTF-8")
        }"
        val hdrs = mapOf("X-Device-Token" to token)
        // One re-POST on failure.
        if (!post(url, body, hdrs) && !post(url, body, hdrs)) {
            Log.w("Telemetry", "dropped ${batch.size} event(s) after retry")
        }
    }

    /**
     * A non-2xx status and a thrown exception both count as failure.
     */
    private fun post(url: String, body: JSONObject, hdrs: Map<String, String>): Boolean = try {
        val (code, _) = Net.postJson(url, body, hdrs)
        if (code !in 200..299) Log.w("Telemetry", "POST /events -> $code")
        code in 200..299
    } catch (_: Throwable) {
        false
    }
}
