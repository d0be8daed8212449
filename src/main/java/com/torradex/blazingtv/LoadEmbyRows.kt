package com.torradex.blazingtv

import android.util.Log

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// === Media-source Emby integration ===
// Each entry is (row name, kind, row + adapter). Items are fetched on the IO
// dispatcher and rendered as normal detail posters; empty rows are removed.
internal suspend fun HomeFragment.loadEmbyRows(
    embyRows: List<Triple<String, String, Pair<ListRow, ArrayObjectAdapter>>>,
) {
    // Profile gate: restricted profiles drop over-graded Emby titles
    // (shared rule in ProfileClient).
    val maxRating = ProfileClient.activeProfile?.maxRating
    for ((rowName, kind, pair) in embyRows) {
        val (row, adapter) = pair
        // Without a profile limit nothing is filtered; titles lacking contentRating are
        // checked as an empty string.
        val items = withContext(Dispatchers.IO) { fetchEmbyItems(kind) }
            .filter { maxRating == null || ProfileClient.ratingAllowed(maxRating, it.contentRating ?: "") }
        // Cleared first so a reload replaces old items rather than appending.
        adapter.clear()
        if (items.isEmpty()) {
            rowsAdapter.remove(row)
        } else {
            // Ids become "__emby__:" plus embyId, e.g. embyId 42 gives "__emby__:42".
            items.forEach { e ->
                adapter.add(AddonClient.Meta(
                    id = HomeFragment.EMBY_ID_PREFIX + e.embyId,
                    type = e.type, name = e.name,
                    poster = e.poster, background = e.background,
                    description = e.description,
                    releaseInfo = e.releaseInfo, imdbRating = e.imdbRating
                ))
            }
            // The logged count is taken after rating filtering.
            Log.i("Emby", "$rowName: ${items.size} items")
        }
    }
}
