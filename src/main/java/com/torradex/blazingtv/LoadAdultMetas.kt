/*
 * Returns whatever Catalogs.load gives for the adult row, suspending meanwhile.
 */
package com.torradex.blazingtv

internal suspend fun HomeFragment.loadAdultMetas(adultRow: Catalogs.Row): List<AddonClient.Meta> =
    Catalogs.load(adultRow)
