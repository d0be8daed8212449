package com.torradex.blazingtv

/** Outcome of the detail screen's playback gate (PlaybackGateCheck). */
enum class PlaybackGateResult { ALLOWED, BLOCKED }

/**
 * What a gate decision was made against: a profile switch (or a changed profile) or an unlock that
 * expired since makes the stamps compare unequal, so the decision is stale.
 */
data class PlaybackGateStamp(val profile: ProfileClient.Profile?, val adultAccess: Boolean)
