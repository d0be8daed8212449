/*
 * Returns the metas HomeDiscovery.load gives for one discovery shelf.
 */
package com.torradex.blazingtv

internal suspend fun HomeFragment.loadShelfItems(shelf: HomeDiscovery.Shelf): List<AddonClient.Meta> =
    HomeDiscovery.load(shelf)
