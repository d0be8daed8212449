/*
 * Gates playback on the detail screen. It fetches a rating tier on the IO dispatcher and drops the
 * result if a newer request or a changed stamp superseded it. Otherwise it records the verdict on
 * the activity and either blocks playback or enables secondary actions and loads episodes or
 * streams.
 */
package com.torradex.blazingtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlaybackGateCheck(
    private val request: Int,
    private val activity: DetailActivity,
    private val stamp: PlaybackGateStamp,
    private val profile: ProfileClient.Profile,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val ratingTier = withContext(Dispatchers.IO) { fetchTier(activity) }
        // A newer gate request began during the fetch, so that request decides.
        if (request != activity.playbackGateRequest) return
        // The stamp changed during the fetch, so the gate is re-run instead of judged on stale
        // settings.
        if (activity.currentPlaybackGateStamp() != stamp) {
            activity.ensurePlaybackGate()
            return
        }
        // A missing intent extra counts as not adult, leaving the fetched tier to decide.
        val isAdult = activity.intent.getBooleanExtra("isAdult", false) || ratingTier == "adult"
        val stampedAllowed =
            profileAllowsPlayback(
                profilePresent = true,
                maxRating = profile.maxRating,
                resolvedTier = ratingTier,
                adultTitle = isAdult,
                adultUnlocked = stamp.adultAccess,
            )
        activity.playbackBlockedForAdult = isAdult && !stamp.adultAccess
        activity.playbackGateResult =
            if (stampedAllowed) PlaybackGateResult.ALLOWED else PlaybackGateResult.BLOCKED
        // A blocked result stops here, so secondary actions stay as they were and nothing loads.
        if (!stampedAllowed) {
            activity.blockForRating()
            return
        }
        activity.setSecondaryActionsEnabled(true)
        if (activity.isSeriesLike(activity.meta.type)) activity.loadEpisodesAfterGate()
        else activity.loadStreamsAfterGate()
    }
}
