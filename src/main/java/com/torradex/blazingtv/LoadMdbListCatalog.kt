package com.torradex.blazingtv

/**
 * Plain blocking call with no dispatcher switch; callers pick the thread.
 */
private fun HomeFragment.loadMdbListCatalog(): MdbListClient.Result =
    MdbListClient.catalog()
