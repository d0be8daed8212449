package com.torradex.blazingtv

import android.content.Context
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Who's-watching: profile + progress API + active-profile + PIN-unlock
 * session state.
 *
 *  - Profiles are DEVICE-scoped: every request sends `deviceId`, sourced from
 *    Device.deviceId(ctx) or a fresh registration; a 403 on the profile list
 *    is surfaced as a "pending approval" state.
 *  - Error bodies are read on the success AND failure paths (verifyPin returns
 *    attemptsLeft / lockedUntil; createProfile returns the server's error string).
 *  - Progress: GET returns {progress: ...}; PUT sends the caller's object as is.
 *
 * All HTTP runs through the blocking Net.raw, so callers must invoke these
 * from a worker thread.
 */
object ProfileClient {

    // --- Rating ladder (maxRating values) ---
    val RATINGS = listOf("general", "teen", "mature", "adult")
    /**
     * KIDS_CAP is the lowest rung of RATINGS.
     */
    const val KIDS_CAP = "general"
    /** Id of the client-local default profile. */
    const val LOCAL_DEFAULT_ID = "local-default"

    data class Profile(
        val id: String,
        val name: String,
        val avatar: String?,
        val isKids: Boolean,
        val hasPin: Boolean,
        val maxRating: String,
        val allowAdult: Boolean,
        val createdAt: String,
    )

    data class VerifyResult(
        val ok: Boolean,
        val unlockToken: String? = null,
        val expiresAt: String? = null,
        val attemptsLeft: Int? = null,
        val lockedUntil: String? = null,
    )

    /**
     * Outcome of the device-scoped profile list: a list on success, a
     * pending-approval state (403, with the deviceId), or unreachable for
     * any other failure.
     */
    sealed class ListResult {
        /**
         * An empty list is still Ok. Unreachable covers transport failures, non-2xx statuses other
         * than 403, and bodies without a "profiles" array.
         */
        data class Ok(val profiles: List<Profile>) : ListResult()
        data class PendingApproval(val deviceId: String) : ListResult()
        object Unreachable : ListResult()
    }

    /**
     * A filter ceiling admits content iff the content's rating index is <= the cap's.
     * An unknown content rating is admitted by every known cap except the kids cap.
     */
    fun ratingAllowed(cap: String, contentRating: String): Boolean {
        val ci = RATINGS.indexOf(cap)
        if (ci < 0) return false
        val ri = RATINGS.indexOf(contentRating)
        if (ri < 0) return cap != KIDS_CAP
        return ri <= ci
    }

    // --- Session state ---

    @Volatile
    private var currentProfile: Profile? = null

    /** Setting it clears any active unlock and reports the switch to Telemetry. */
    var activeProfile: Profile?
        get() = currentProfile
        set(profile) {
            currentProfile = profile
            // Every assignment drops the unlock, including reassigning the same profile. A PIN
            // unlock therefore never carries over to another profile.
            clearActiveUnlock()
            Telemetry.setProfile(profile?.id)
            if (profile != null) Telemetry.log("profile_switch", mapOf("to" to profile.id))
        }

    @Volatile
    private var unlockTokenValue: String? = null

    @Volatile
    private var unlockExpiresAtMs: Long = 0L

    @Volatile
    private var verifiedUnlockToken: String? = null

    @Volatile
    private var verifiedUnlockExpiresAtMs: Long = 0L

    /**
     * Each read checks the current clock and clears an expired token as a side effect.
     */
    val unlockToken: String? get() = unlockTokenAt(System.currentTimeMillis())

    /** Set the active profile and persist its id. */
    fun setActiveProfile(ctx: Context, profile: Profile?) {
        activeProfile = profile
        if (profile != null) {
            // A null profile is not persisted; the previously stored activeProfileId stays in
            // place.
            ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE).edit()
                .putString("activeProfileId", profile.id).apply()
        }
    }

    @Synchronized
    fun activateVerifiedUnlock(token: String?) {
        // Only a token equal to the one verifyPin remembered gets that expiry. Any other token
        // gets 0, which setUnlockToken treats as already expired, so it clears the active unlock
        // instead.
        val verifiedExpiry = if (!token.isNullOrBlank() && token == verifiedUnlockToken) {
            verifiedUnlockExpiresAtMs
        } else 0L
        // The remembered token is consumed here whether or not it matched, so each verified token
        // can be activated at most once.
        verifiedUnlockToken = null
        verifiedUnlockExpiresAtMs = 0L
        setUnlockToken(token, verifiedExpiry)
    }

    /** Drop all in-memory session state. */
    fun clearSession() {
        currentProfile = null
        clearActiveUnlock()
        // The verified fields are reset under the object lock, matching rememberVerifiedUnlock and
        // activateVerifiedUnlock.
        synchronized(this) {
            verifiedUnlockToken = null
            verifiedUnlockExpiresAtMs = 0L
        }
    }

    /** Adult-content gate: non-kids profile that allows adult AND a live unlock token. */
    fun canShowAdult(): Boolean = canShowAdultAt(System.currentTimeMillis())

    internal fun canShowAdultAt(nowMs: Long): Boolean {
        val p = activeProfile ?: return false
        // Holds only for a non-kids profile with allowAdult set and an unexpired unlock token; a
        // missing active profile always gives false.
        return !p.isKids && p.allowAdult && unlockTokenAt(nowMs) != null
    }

    @Synchronized
    internal fun setUnlockToken(token: String?, expiresAtMs: Long) {
        // An expiry at or before the current time counts as no unlock at all.
        if (token.isNullOrBlank() || expiresAtMs <= System.currentTimeMillis()) {
            clearActiveUnlock()
            return
        }
        unlockTokenValue = token
        unlockExpiresAtMs = expiresAtMs
    }

    /** Returns the unlock token only while its own expiry is still in the future. */
    @Synchronized
    internal fun unlockTokenAt(nowMs: Long): String? {
        val token = unlockTokenValue
        // Reading an expired token also clears it, so the expiry is enforced on every read.
        if (token.isNullOrBlank() || unlockExpiresAtMs <= nowMs) {
            clearActiveUnlock()
            return null
        }
        return token
    }

    @Synchronized
    private fun clearActiveUnlock() {
        unlockTokenValue = null
        unlockExpiresAtMs = 0L
    }

    /** Parses an ISO-8601 expiry to epoch millis, or 0 when absent or unparseable. */
    internal fun parseUnlockExpiry(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        // SimpleDateFormat's Z pattern expects an offset without a colon, so "+05:30" becomes
        // "+0530"; a trailing "Z" is left for the literal 'Z' patterns.
        val normalized = value.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        for (pattern in listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
        )) {
            try {
                val parser = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    // Strict parsing rejects out-of-range fields instead of rolling them over into
                    // the next unit.
                    isLenient = false
                }
                // A null parse result or a thrown exception both fall through to the next pattern.
                // When no pattern matches, the result is 0.
                return parser.parse(normalized)?.time ?: continue
            } catch (_: Exception) {}
        }
        return 0L
    }

    @Synchronized
    internal fun rememberVerifiedUnlock(token: String?, expiresAt: String?) {
        verifiedUnlockToken = token?.takeIf { it.isNotBlank() }
        verifiedUnlockExpiresAtMs = parseUnlockExpiry(expiresAt)
        // A token without a parseable expiry is discarded, so activateVerifiedUnlock can never
        // activate it.
        if (verifiedUnlockToken == null || verifiedUnlockExpiresAtMs == 0L) {
            verifiedUnlockToken = null
            verifiedUnlockExpiresAtMs = 0L
        }
    }

    /** Client-local default profile. */
    fun localDefaultProfile() = Profile(
        id = LOCAL_DEFAULT_ID, name = "Guest", avatar = null, isKids = false,
        hasPin = false, maxRating = "teen", allowAdult = false, createdAt = "",
    )

    // --- Device-scoped API client ---

    private val base = "https://server.example".trimEnd('/')

    private const val KEY_DEVICE_ID = "deviceId"
    private const val KEY_DEVICE_TOKEN = "deviceToken"
    /**
     * Progress calls override Net.raw's timeouts: 5 s to connect and 12 s to read.
     */
    private const val PROGRESS_CONNECT_TIMEOUT_MS = 5000
    private const val PROGRESS_READ_TIMEOUT_MS = 12000

    /** Returns the stored (deviceId, token), or registers this device, persists both, and returns them. */
    private fun ensureDeviceAuth(ctx: Context): Pair<String, String>? {
        val prefs = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE)
        val deviceID = Device.deviceId(ctx)
        val storedToken = prefs.getString(KEY_DEVICE_TOKEN, null)
        // The stored token is reused only when Device.deviceId also yields an id. Otherwise the
        // device registers again.
        if (deviceID != null && !storedToken.isNullOrBlank()) {
            return deviceID to storedToken
        }
        val (status, body) = register(deviceID)
        // A rejected known id (401) falls back to a fresh registration.
        val (registeredStatus, registeredBody) = if (status == 401 && deviceID != null) {
            register(null)
        } else {
            status to body
        }
        // A non-2xx status or an empty body aborts with null, and nothing is persisted.
        if (registeredStatus !in 200..299 || registeredBody.isNullOrBlank()) return null
        val parsed = try {
            JSONObject(registeredBody)
        } catch (_: Exception) {
            return null
        }
        val serverDeviceId = parsed.optString("deviceId").takeIf { it.isNotBlank() } ?: return null
        val serverDeviceToken = parsed.optString("deviceToken").takeIf { it.isNotBlank() } ?: return null
        // Commit synchronously.
        prefs.edit()
            .putString(KEY_DEVICE_ID, serverDeviceId)
            .putString(KEY_DEVICE_TOKEN, serverDeviceToken)
            .commit()
        // Both values come from the server's response, which may carry a different id than the one
        // sent.
        return serverDeviceId to serverDeviceToken
    }

    private fun register(deviceId: String?): Pair<Int, String?> {
        val appVersions = JSONObject()
            .put("nightly", Device.appVersion())
        val body = JSONObject()
            .put("model", Device.model())
            .put("fireOs", Device.fireOs())
            .put("abi", Device.abi())
            .put("appVersions", appVersions)
        if (deviceId != null) body.put("deviceId", deviceId)
        return Net.raw("POST", "$base/agent/register", body)
    }

    private fun clearDeviceAuth(ctx: Context) {
        ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE).edit()
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_TOKEN)
            .commit()
    }

    private fun authHeaders(token: String): Map<String, String> =
        mapOf("X-Device-Token" to token)

    /** True for a 401, or a 404 whose error starts with "unknown device". */
    internal fun shouldRepairDeviceAuth(status: Int, body: String?): Boolean {
        if (status == 401) return true
        if (status != 404 || body.isNullOrBlank()) return false
        val error = try {
            JSONObject(body).optString("error")
        } catch (_: Exception) {
            ""
        }
        return error.startsWith("unknown device", ignoreCase = true)
    }

    /** A deviceId-scoped request; re-registers once when the device auth is rejected. */
    internal fun deviceRequest(
        ctx: Context, method: String, path: String, body: JSONObject? = null,
    ): Pair<Int, String?> {
        // Without device auth, callers get status 0 and a null body.
        val auth = ensureDeviceAuth(ctx) ?: return 0 to null
        val first = deviceRequest(method, path, body, auth)
        if (!shouldRepairDeviceAuth(first.first, first.second)) return first
        // Removing the stored token forces the next ensureDeviceAuth to register again. The
        // request is retried once, and if re-registration fails the first response is returned.
        clearDeviceAuth(ctx)
        val repaired = ensureDeviceAuth(ctx) ?: return first
        return deviceRequest(method, path, body, repaired)
    }

    private fun deviceRequest(
        method: String,
        path: String,
        body: JSONObject?,
        auth: Pair<String, String>,
    ) = Net.raw(
        method,
        "$base$path${if (path.contains('?')) "&" else "?"}deviceId=${enc(auth.first)}",
        body, headers = authHeaders(auth.second),
    )

    private fun JSONObject.toProfile() = Profile(
        id = optString("id"),
        name = optString("name"),
        avatar = optString("avatar").takeIf { it.isNotBlank() },
        isKids = optBoolean("isKids"),
        hasPin = optBoolean("hasPin"),
        maxRating = optString("maxRating").ifBlank { "teen" },
        allowAdult = optBoolean("allowAdult"),
        createdAt = optString("createdAt"),
    )

    /** GET /profiles?deviceId= - device-scoped; 403 means pending approval. */
    fun listProfiles(ctx: Context): ListResult {
        var auth = ensureDeviceAuth(ctx) ?: return ListResult.Unreachable
        var (status, body) = listProfilesRequest(auth)
        // The repair is the same as in deviceRequest, with a single retry.
        if (shouldRepairDeviceAuth(status, body)) {
            clearDeviceAuth(ctx)
            auth = ensureDeviceAuth(ctx) ?: return ListResult.Unreachable
            val retried = listProfilesRequest(auth)
            status = retried.first
            body = retried.second
        }
        return when {
            // The 403 check runs after any retry, so the reported id is the one actually used,
            // which may be newly registered.
            status == 403 -> ListResult.PendingApproval(auth.first)
            status !in 200..299 || body.isNullOrBlank() -> ListResult.Unreachable
            else -> {
                val arr = try {
                    JSONObject(body).optJSONArray("profiles")
                } catch (_: Exception) { null } ?: return ListResult.Unreachable
                ListResult.Ok(List(arr.length()) { arr.getJSONObject(it).toProfile() })
            }
        }
    }

    private fun listProfilesRequest(auth: Pair<String, String>) =
        Net.raw(
            "GET",
            "$base/profiles?deviceId=${enc(auth.first)}",
            null,
            headers = authHeaders(auth.second),
        )

    /** POST /profiles?deviceId=. Returns the created profile or an error string. */
    fun createProfile(
        ctx: Context, name: String, avatar: String? = null, isKids: Boolean = false,
        pin: String? = null, maxRating: String? = null, allowAdult: Boolean? = null,
    ): Pair<Profile?, String?> {
        val auth = ensureDeviceAuth(ctx) ?: return null to "server unreachable"
        val body = JSONObject().put("name", name).put("isKids", isKids)
        avatar?.let { body.put("avatar", it) }
        // A blank PIN is omitted, so the profile is created without one.
        pin?.takeIf { it.isNotBlank() }?.let { body.put("pin", it) }
        maxRating?.let { body.put("maxRating", it) }
        allowAdult?.let { body.put("allowAdult", it) }
        val (status, text) = Net.raw(
            "POST",
            "$base/profiles?deviceId=${enc(auth.first)}",
            body, headers = authHeaders(auth.second),
        )
        // An empty body is reported as unreachable whatever the status.
        if (text.isNullOrBlank()) return null to "server unreachable"
        val j = try { JSONObject(text) } catch (_: Exception) { return null to "bad response" }
        if (status in 200..299) {
            val obj = j.optJSONObject("profile") ?: return null to "bad response"
            return obj.toProfile() to null
        }
        // Non-2xx responses surface the server's "error" text, or "request failed" when that is
        // blank.
        return null to j.optString("error").ifBlank { "request failed" }
    }

    /** PATCH /profiles/:id?deviceId=, optionally with an unlockToken. */
    fun patchProfile(
        ctx: Context, id: String, name: String? = null, avatar: String? = null,
        isKids: Boolean? = null, maxRating: String? = null, allowAdult: Boolean? = null,
        pin: String? = null, clearPin: Boolean = false, unlockToken: String? = null,
    ): Pair<Profile?, String?> {
        val auth = ensureDeviceAuth(ctx) ?: return null to "server unreachable"
        val body = JSONObject()
        name?.let { body.put("name", it) }
        avatar?.let { body.put("avatar", it) }
        isKids?.let { body.put("isKids", it) }
        maxRating?.let { body.put("maxRating", it) }
        allowAdult?.let { body.put("allowAdult", it) }
        when {
            // clearPin takes precedence over pin and sends JSON null, not an absent field.
            clearPin -> body.put("pin", JSONObject.NULL)
            !pin.isNullOrBlank() -> body.put("pin", pin)
        }
        // The unlock token travels as a query parameter, not a header.
        val tokenParam = unlockToken?.let { "&unlockToken=${enc(it)}" } ?: ""
        val (status, text) = Net.raw(
            "PATCH",
            "$base/profiles/${enc(id)}?deviceId=${enc(auth.first)}$tokenParam",
            body, headers = authHeaders(auth.second),
        )
        if (text.isNullOrBlank()) return null to "server unreachable"
        val j = try { JSONObject(text) } catch (_: Exception) { return null to "bad response" }
        if (status in 200..299) {
            return (j.optJSONObject("profile") ?: return null to "bad response").toProfile() to null
        }
        return null to j.optString("error").ifBlank { "request failed" }
    }

    /** DELETE /profiles/:id?deviceId= - returns an error string or null on success. */
    fun deleteProfile(ctx: Context, id: String, unlockToken: String? = null): String? {
        val auth = ensureDeviceAuth(ctx) ?: return "server unreachable"
        val tokenParam = unlockToken?.let { "&unlockToken=${enc(it)}" } ?: ""
        val (status, text) = Net.raw(
            "DELETE",
            "$base/profiles/${enc(id)}?deviceId=${enc(auth.first)}$tokenParam",
            null,
            headers = authHeaders(auth.second),
        )
        // Any 2xx status is success, and the body is ignored.
        if (status in 200..299) return null
        return text?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() } ?: "request failed"
    }

    /** POST /profiles/:id/verify - returns ok, unlock token, attemptsLeft or lockedUntil. */
    fun verifyPin(ctx: Context, id: String, pin: String): VerifyResult {
        // Forget any earlier verified token before the request, so a failed or unreachable verify
        // cannot leave an older token activatable.
        rememberVerifiedUnlock(null, null)
        val auth = ensureDeviceAuth(ctx) ?: return VerifyResult(false)
        val (status, text) = Net.raw(
            "POST",
            "$base/profiles/${enc(id)}/verify?deviceId=${enc(auth.first)}",
            JSONObject().put("pin", pin), headers = authHeaders(auth.second),
        )
        // The body is read whatever the status, so a refused PIN still carries attemptsLeft and
        // lockedUntil; only a 2xx is ok, and with no body the result is a bare VerifyResult(false).
        if (text.isNullOrBlank()) return VerifyResult(false)
        val j = try { JSONObject(text) } catch (_: Exception) { return VerifyResult(false) }
        val result = VerifyResult(
            ok = status in 200..299 && j.optBoolean("ok"),
            unlockToken = j.optString("unlockToken").takeIf { it.isNotBlank() },
            expiresAt = j.optString("expiresAt").takeIf { it.isNotBlank() },
            attemptsLeft = if (j.has("attemptsLeft")) j.optInt("attemptsLeft") else null,
            lockedUntil = j.optString("lockedUntil").takeIf { it.isNotBlank() },
        )
        // An ok result without both a token and a parseable expiresAt remembers nothing.
        if (result.ok) rememberVerifiedUnlock(result.unlockToken, result.expiresAt)
        else rememberVerifiedUnlock(null, null)
        return result
    }

    /** GET /profiles/:id/progress?deviceId= → the saved progress object, or null. */
    fun getProgress(ctx: Context, profileId: String): JSONObject? {
        val auth = ensureDeviceAuth(ctx) ?: return null
        val (status, text) = Net.raw(
            "GET",
            "$base/profiles/${enc(profileId)}/progress?deviceId=${enc(auth.first)}",
            null,
            headers = authHeaders(auth.second),
            connectTimeoutMs = PROGRESS_CONNECT_TIMEOUT_MS,
            readTimeoutMs = PROGRESS_READ_TIMEOUT_MS,
        )
        // A 2xx response without a "progress" object, or with unparseable JSON, also yields null.
        if (status !in 200..299 || text.isNullOrBlank()) return null
        return runCatching { JSONObject(text).optJSONObject("progress") }.getOrNull()
    }

    /**
     * Read the profile's progress item collection; `null` when the request
     * fails or the response has no usable progress.
     */
    fun getProgressItems(ctx: Context, profileId: String): JSONArray? {
        val auth = ensureDeviceAuth(ctx) ?: return null
        val (status, text) = Net.raw(
            "GET",
            "$base/profiles/${enc(profileId)}/progress?deviceId=${enc(auth.first)}",
            null,
            headers = authHeaders(auth.second),
            connectTimeoutMs = PROGRESS_CONNECT_TIMEOUT_MS,
            readTimeoutMs = PROGRESS_READ_TIMEOUT_MS,
        )
        if (status !in 200..299) return null
        return parseProgressItems(text)
    }

    /** Accepts `progress` as an array, or as an object holding an `items` array. */
    internal fun parseProgressItems(text: String?): JSONArray? {
        if (text.isNullOrBlank()) return null
        val progress = runCatching { JSONObject(text).opt("progress") }.getOrNull()
        return when (progress) {
            is JSONArray -> progress
            is JSONObject -> progress.optJSONArray("items") ?: JSONArray()
            else -> null
        }
    }

    /** PUT /profiles/:id/progress?deviceId= with the given object as the body. */
    fun putProgress(ctx: Context, profileId: String, progress: JSONObject): Boolean {
        val auth = ensureDeviceAuth(ctx) ?: return false
        val status = Net.raw(
            "PUT",
            "$base/profiles/${enc(profileId)}/progress?deviceId=${enc(auth.first)}",
            progress,
            headers = authHeaders(auth.second),
            connectTimeoutMs = PROGRESS_CONNECT_TIMEOUT_MS,
            readTimeoutMs = PROGRESS_READ_TIMEOUT_MS,
        ).first
        return status in 200..299
    }

    /**
     * This uses form encoding, so a space becomes "+" rather than "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
