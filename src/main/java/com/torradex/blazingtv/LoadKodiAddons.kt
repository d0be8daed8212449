/*
 * Returns KodiClient's addon list for this fragment's context, or null.
 */
package com.torradex.blazingtv

internal suspend fun HomeFragment.loadKodiAddons(): List<KodiClient.Addon>? = KodiClient.addons(requireContext())
