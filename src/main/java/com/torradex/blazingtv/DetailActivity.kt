package com.torradex.blazingtv

/**
 * Entitlement check for the detail screen.
 *
 *  - [profilePresent] false: no profile, so nothing may play.
 *  - [adultTitle] titles play only once [adultUnlocked] is set.
 *  - the rating filter is ProfileClient.ratingAllowed against [resolvedTier];
 *    a missing tier is passed on as empty.
 */
fun profileAllowsPlayback(
    profilePresent: Boolean,
    maxRating: String,
    resolvedTier: String?,
    adultTitle: Boolean,
    adultUnlocked: Boolean,
): Boolean {
    // Without a profile, the adult unlock and the rating are never consulted.
    if (!profilePresent) return false
    if (adultTitle && !adultUnlocked) return false
    // A null tier becomes "" before the rating check.
    return ProfileClient.ratingAllowed(maxRating, resolvedTier.orEmpty())
}

/**
 * Playback may go ahead only when the gate allowed it and the stamp it checked
 * is still the current one; an unstamped or stale check fails.
 */
fun playbackGateAllows(
    result: PlaybackGateResult,
    checked: PlaybackGateStamp?,
    current: PlaybackGateStamp,
): Boolean = result == PlaybackGateResult.ALLOWED && checked == current
