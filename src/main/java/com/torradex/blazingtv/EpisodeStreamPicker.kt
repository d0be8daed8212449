/*
 * Stream-pick callback bound to one episode, forwarding every chosen stream to playEpisodeStream.
 */
package com.torradex.blazingtv

class EpisodeStreamPicker(
    private val activity: DetailActivity,
    private val episode: AddonClient.Episode,
) : (AddonClient.Stream) -> Unit {
    override fun invoke(stream: AddonClient.Stream) {
        activity.playEpisodeStream(episode, stream)
    }
}
