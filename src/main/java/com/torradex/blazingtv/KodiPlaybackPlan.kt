package com.torradex.blazingtv

/**
 * The candidate to play first, the fallbacks to try after it in order, and
 * whether the playback is live.
 */
data class KodiPlaybackPlan(
    val primary: KodiClient.Resolved,
    val fallbacks: List<KodiClient.Resolved>,
    val isLive: Boolean,
)
