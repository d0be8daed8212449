/*
 * Breaks ties of a base stream comparator by titleVerified in descending order, which it gets by
 * passing o2 before o1 to compareValues.
 */
package com.torradex.blazingtv

internal class ThenByTitleVerifiedDesc(private val base: Comparator<AddonClient.Stream>) : Comparator<AddonClient.Stream> {
    override fun compare(o1: AddonClient.Stream, o2: AddonClient.Stream): Int {
        val c = base.compare(o1, o2); if (c != 0) return c
        return compareValues(o2.titleVerified, o1.titleVerified)
    }
}
