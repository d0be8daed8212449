package com.torradex.blazingtv

/**
 * No rating filter is applied here, unlike the catalog rows.
 */
private suspend fun HomeFragment.loadAdultMetas(adultRow: Catalogs.Row): List<AddonClient.Meta> =
    Catalogs.load(adultRow)
