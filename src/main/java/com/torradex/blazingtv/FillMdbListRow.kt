package com.torradex.blazingtv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow

suspend fun HomeFragment.fillMdbListRow(
    src: MdbListClient.Row,
    adapter: ArrayObjectAdapter,
    row: ListRow
) {
    // The row's items are filtered by the active profile's rating limit;
    // a row left empty is removed from Home.
    val ratingLimit = ProfileClient.activeProfile?.maxRating
    val items = RatingClient.visibleTo(ratingLimit, src.items)
    // Cleared first so a refill replaces earlier items instead of appending to them, even when
    // the row is then removed.
    adapter.clear()
    if (items.isEmpty()) {
        rowsAdapter.remove(row)
    } else {
        items.forEach { adapter.add(it) }
    }
}
