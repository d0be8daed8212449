package com.torradex.blazingtv

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.URI

object AddonConfig {
    private const val PREFS = "blazing"
    private const val PREF_URL = "addonUrl"
    private const val SECRET_PATH = "/account/secret/stremio_addon_url"

    // Fallback manifest used when nothing valid is saved on this device.
    private val DEFAULT: String
        get() = "".trimEnd() + "/manifest.json"

    fun current(ctx: Context): String {
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_URL, null)
            ?: return DEFAULT
        val parts = split(saved)
        when {
            // One clean URL: use it.
            parts.size == 1 -> return parts.first()
            // Nothing survived validation: behave as if unset, rather than smuggling a bad URL in.
            parts.isEmpty() -> return DEFAULT
            // The account holds several, and this client resolves for exactly one: use the default.
            else -> {
                Log.w("BlazingAddon",
                    "The account holds ${parts.size} add-on URLs and this client speaks to one. " +
                        "Using the aggregator, which already merges them: $DEFAULT")
                return DEFAULT
            }
        }
    }

    /** Every configured add-on URL, comma-separated. Empty and invalid entries are dropped. */
    internal fun split(raw: String?): List<String> = (raw ?: "")
        .split(',')
        .mapNotNull { normalize(it) }
        .distinct()

    /**
     * Validate and canonicalise one add-on URL. Returns null rather than throwing so one bad entry
     * in a pasted list degrades gracefully instead of blanking the whole configuration.
     *
     * https only, with a host and without user info.
     */
    internal fun normalize(raw: String?): String? {
        val s = (raw ?: "").trim()
        if (s.isEmpty()) return null
        // A stray comma inside one entry means the caller forgot to split; refuse rather than
        // interpolating two URLs into one.
        if (s.contains(',')) return null
        val u = try { URI(s) } catch (e: Exception) { return null }
        if (!u.scheme.equals("https", ignoreCase = true)) return null
        if (u.host.isNullOrBlank()) return null
        if (u.userInfo != null) return null
        return if (s.trimEnd().endsWith("/manifest.json", ignoreCase = true)) {
            s.trimEnd()
        } else {
            s.trimEnd().trimEnd('/') + "/manifest.json"
        }
    }

    /**
     * Sync with the account before Settings renders, so the field shows the remote value.
     * If the account holds a value, it replaces the local one. If it holds none, a valid local
     * value is pushed up. On any request or parse failure local state is left untouched.
     *
     * @return false when the sync failed, true otherwise.
     */
    fun syncFromFleet(ctx: Context): Boolean {
        val response = ProfileClient.deviceRequest(ctx, "GET", SECRET_PATH)
        if (response.first !in 200..299) return false
        val raw = response.second
        if (raw.isNullOrBlank()) return false
        val body = try { JSONObject(raw) } catch (e: Exception) { return false }
        if (body.optBoolean("present")) {
            val fleetVal = normalize(body.optString("value")) ?: return false
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_URL, fleetVal).commit()
            return true
        }
        // The account holds no value: push the local one, if there is a valid one.
        val local = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_URL, null)?.let { normalize(it) }
        if (local != null) return putRemote(ctx, local)
        return true
    }

    /** Persist locally, then push to the account. Returns an error message or null. */
    fun save(ctx: Context, raw: String): String? {
        val url = normalize(raw) ?: return "Enter a valid HTTPS add-on URL."
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_URL, url).commit()
        return if (putRemote(ctx, url)) null else "Saved on this TV, but sync failed."
    }

    /** Clear the local value and delete the remote one. Returns an error message or null. */
    fun reset(ctx: Context): String? {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_URL).commit()
        val response = ProfileClient.deviceRequest(ctx, "DELETE", SECRET_PATH)
        return if (response.first in 200..299) null else "Reset on this TV, but sync failed."
    }

    /** PUT {"value": "..."} to the account secret; true on a 2xx response. */
    private fun putRemote(ctx: Context, value: String): Boolean {
        val response = ProfileClient.deviceRequest(ctx, "PUT", SECRET_PATH, JSONObject().put("value", value))
        return response.first in 200..299
    }
}
