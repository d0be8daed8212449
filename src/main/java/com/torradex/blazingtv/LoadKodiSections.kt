/*
 * Gets Kodi home entries grouped by section from KodiClient, passing the addons and the profile's
 * adult-content flag.
 */
package com.torradex.blazingtv

internal suspend fun HomeFragment.loadKodiSections(kodiAddons: List<KodiClient.Addon>): Map<KodiClient.HomeSection, List<KodiClient.HomeEntry>> =
    KodiClient.homeSections(requireContext(), kodiAddons, ProfileClient.canShowAdult())
