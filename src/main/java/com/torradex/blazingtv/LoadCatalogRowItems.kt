/*
 * Returns the metas Catalogs.load gives for one catalog row, suspending meanwhile.
 */
package com.torradex.blazingtv

internal suspend fun HomeFragment.loadCatalogRowItems(row: Catalogs.Row): List<AddonClient.Meta> =
    Catalogs.load(row)
