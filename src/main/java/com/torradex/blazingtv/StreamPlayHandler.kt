/*
 * Stream callback that forwards each chosen stream to the activity's play method.
 */
package com.torradex.blazingtv

internal class StreamPlayHandler(private val activity: DetailActivity) : (AddonClient.Stream) -> Unit {
    override fun invoke(stream: AddonClient.Stream) {
        activity.play(stream)
    }
}
