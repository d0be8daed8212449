/*
 * Fetches the upscale count for a title and applies it to the activity only when it is positive.
 */
package com.torradex.blazingtv

internal class UpscaleCountLoader(
    private val title: String,
    private val activity: DetailActivity,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val count = UpscaleClient.getUpscaleStatus(title)
        // The name check drops counts that arrive after the screen moved to another title.
        if (count > 0 && activity.meta.name == title) {
            activity.upscaleCount = count
            activity.applyUpscaleRequestedState()
        }
    }
}
