/*
 * Turns the sync server's recent-progress JSON array into Continue Watching posters, preserving
 * order.
 */
package com.torradex.blazingtv

internal fun HomeFragment.recentProgressMetas(url: String): List<AddonClient.Meta> {
    // A null response gives an empty row.
    val body = Net.getText(url, 8000, 25000) ?: return emptyList()
    // Any malformed element discards every parsed item.
    return try {
        val arr = org.json.JSONArray(body)
        val out = ArrayList<AddonClient.Meta>()
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // Missing type means movie; progress 40 displays as "40% watched".
            out += AddonClient.Meta(
                id = o.optString("imdbId"),
                type = o.optString("type", "movie"),
                name = o.optString("title"),
                poster = o.optString("poster").takeIf { it.isNotBlank() },
                releaseInfo = "${o.optInt("progress", 0)}% watched",
            )
        }
        out
    } catch (_: Exception) { emptyList() }
}
