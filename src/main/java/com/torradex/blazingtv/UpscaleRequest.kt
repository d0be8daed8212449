package com.torradex.blazingtv

/**
 * Sends an upscale request for the current title, clears the in-flight flag,
 * shows the result message and, when queued, updates the count and button state.
 * No stream is chosen yet, so a placeholder stream id is sent.
 */
internal suspend fun requestUpscaleFor(activity: DetailActivity) {
    val result = UpscaleClient.requestUpscale(activity.meta.name, activity.meta.type, "pending:no-stream-selected")
    // Cleared whether or not the request was queued, so a rejected request never blocks another
    // attempt.
    activity.upscaleInFlight = false
    activity.showTransientMessage(result.message)
    // Only a queued request updates the count and the requested state.
    if (result.queued) {
        // Taken from the result, not incremented locally.
        activity.upscaleCount = result.count
        activity.applyUpscaleRequestedState()
    }
}
