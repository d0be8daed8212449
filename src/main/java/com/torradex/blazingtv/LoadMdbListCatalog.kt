/*
 * Hands MdbListClient's catalog result straight back to Home.
 */
package com.torradex.blazingtv

internal fun HomeFragment.loadMdbListCatalog(): MdbListClient.Result =
    MdbListClient.catalog()
