package com.torradex.blazingtv

// === Added Content (Streamtape) ===
private fun HomeFragment.loadStreamtapeItems(): List<StreamtapeClient.Item> =
        StreamtapeClient.list(requireContext())
