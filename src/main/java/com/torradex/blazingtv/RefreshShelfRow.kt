/*
 * Reloads one discovery shelf row: loads its items on the IO dispatcher, keeps the ones the active
 * profile's rating limit allows, and refills the row's adapter.
 */
package com.torradex.blazingtv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.refreshShelfRow(rowAdapter: ArrayObjectAdapter, listRow: ListRow, shelf: HomeDiscovery.Shelf) {
    // Unlike catalog rows, shelf items have no count cap.
    val loaded = withContext(Dispatchers.IO) { loadShelfItems(shelf) }
    val maxRating = ProfileClient.activeProfile?.maxRating
    val items = RatingClient.visibleTo(maxRating, loaded)
    rowAdapter.clear()
    // A shelf with no visible items is removed from the home rows.
    if (items.isEmpty()) {
        rowsAdapter.remove(listRow)
    } else {
        items.forEach { rowAdapter.add(it) }
    }
}
