package com.torradex.blazingtv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Server Continue Watching: recent progress from the sync server fills the
// row; the row is removed when nothing comes back.
private suspend fun HomeFragment.loadContinueWatchingRow(
    cwAdapter: ArrayObjectAdapter,
    cwRow: ListRow,
) {
    val base = "https://sync.example".trimEnd('/')
    val url = "$base/api/sync/progress/recent"
    // The network read runs on IO, off the main thread.
    val items = withContext(Dispatchers.IO) { recentProgressMetas(url) }
    // setItems replaces the whole row; an empty result, including a failed fetch, removes the
    // row.
    if (items.isNotEmpty()) cwAdapter.setItems(items, null) else rowsAdapter.remove(cwRow)
}
