/*
 * Orders episodes by ascending episode number; compareValues puts any null first.
 */
package com.torradex.blazingtv

internal class EpisodeNumberOrder : Comparator<AddonClient.Episode> {
    override fun compare(o1: AddonClient.Episode, o2: AddonClient.Episode): Int =
        compareValues(o1.episode, o2.episode)
}
