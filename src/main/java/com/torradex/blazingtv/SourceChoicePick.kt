/*
 * Zero-argument callback that hands one captured stream to the pick handler it was built with.
 */
package com.torradex.blazingtv

internal class SourceChoicePick(
    private val onPick: (AddonClient.Stream) -> Unit,
    private val stream: AddonClient.Stream,
) : () -> Unit {
    override fun invoke() {
        onPick(stream)
    }
}
