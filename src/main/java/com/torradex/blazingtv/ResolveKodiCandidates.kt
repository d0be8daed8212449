package com.torradex.blazingtv

// ===== Kodi plugin:// bridge =====
// Asks KodiClient to resolve a plugin:// reference to playable candidates.

suspend fun HomeFragment.resolveKodiCandidates(ref: KodiClient.PluginRef): List<KodiClient.Resolved> =
    KodiClient.resolveCandidates(requireContext(), ref.addonId, ref.path, ref.query)
