/*
 * Breaks ties of a base stream comparator by AddonClient.codecPenalty, lower penalty first;
 * wrapped comparators decide earlier, so they take priority.
 */
package com.torradex.blazingtv

internal class ThenByCodecPenalty(private val base: Comparator<AddonClient.Stream>) : Comparator<AddonClient.Stream> {
    override fun compare(o1: AddonClient.Stream, o2: AddonClient.Stream): Int {
        val c = base.compare(o1, o2)
        return if (c != 0) c else compareValues(AddonClient.codecPenalty(o1), AddonClient.codecPenalty(o2))
    }
}
