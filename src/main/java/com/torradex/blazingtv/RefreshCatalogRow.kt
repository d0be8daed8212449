/*
 * Reloads one catalog row: items load on the IO dispatcher, are filtered by the active profile's
 * rating limit, then refill the row or remove it.
 */
package com.torradex.blazingtv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.refreshCatalogRow(row: Catalogs.Row, rowAdapter: ArrayObjectAdapter, listRow: ListRow) {
    // The cap of 30 applies before rating filtering, so a row can end up showing fewer than 30
    // items.
    val loaded = withContext(Dispatchers.IO) { loadCatalogRowItems(row) }.take(30)
    val maxRating = ProfileClient.activeProfile?.maxRating
    val items = RatingClient.visibleTo(maxRating, loaded)
    // Remember the ids of items coming from anime catalogs
    if (row.base == Catalogs.KITSU || row.id.contains("anime", ignoreCase = true)) animeIds += items.map { it.id }
    rowAdapter.clear()
    // When nothing passes the filter, the row is dropped from rowsAdapter instead of being left
    // blank.
    if (items.isEmpty()) rowsAdapter.remove(listRow) else items.forEach { rowAdapter.add(it) }
}
