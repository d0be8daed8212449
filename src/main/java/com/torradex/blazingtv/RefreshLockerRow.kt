/*
 * Reloads the locker row from loadStreamtapeItems on the IO dispatcher, turns the results into
 * metas with lockerMetas, and removes the row from rowsAdapter when nothing loads.
 */
package com.torradex.blazingtv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.refreshLockerRow(lockerAdapter: ArrayObjectAdapter, lockerRow: ListRow) {
    val items = withContext(Dispatchers.IO) { loadStreamtapeItems() }
    lockerAdapter.clear()
    if (items.isEmpty()) rowsAdapter.remove(lockerRow) else lockerMetas(items).forEach { lockerAdapter.add(it) }
}
