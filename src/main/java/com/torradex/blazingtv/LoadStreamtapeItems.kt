package com.torradex.blazingtv

// === Added Content (Streamtape) ===
internal fun HomeFragment.loadStreamtapeItems(): List<StreamtapeClient.Item> =
        StreamtapeClient.list(requireContext())
