/*
 * Forwards the given loading row to loadMdbListRows; being private, it can only be called from
 * this file.
 */
package com.torradex.blazingtv

import androidx.leanback.widget.ListRow

private suspend fun HomeFragment.runMdbListRows(mdbLoadingRow: ListRow) = loadMdbListRows(mdbLoadingRow)
