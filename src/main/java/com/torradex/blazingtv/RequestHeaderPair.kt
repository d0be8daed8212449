/*
 * Maps a key to key-to-value from the JSON object via AddonClient.str, or null if missing or
 * blank.
 */
package com.torradex.blazingtv

import org.json.JSONObject

internal class RequestHeaderPair(private val obj: JSONObject) : (String) -> Pair<String, String>? {
    override fun invoke(key: String): Pair<String, String>? =
        AddonClient.str(obj, key)?.takeIf { it.isNotBlank() }?.let { key to it }
}
