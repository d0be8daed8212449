/*
 * Breaks ties of a base stream comparator by size in gigabytes, smallest first.
 */
package com.torradex.blazingtv

internal class ThenBySizeUnknownLast(private val base: Comparator<AddonClient.Stream>) : Comparator<AddonClient.Stream> {
    override fun compare(o1: AddonClient.Stream, o2: AddonClient.Stream): Int {
        val c = base.compare(o1, o2); if (c != 0) return c
        // A null result from AddonClient.sizeGb becomes Double.MAX_VALUE, so that stream sorts
        // last.
        val s1 = AddonClient.sizeGb(o1.size) ?: Double.MAX_VALUE
        val s2 = AddonClient.sizeGb(o2.size) ?: Double.MAX_VALUE
        return compareValues(s1, s2)
    }
}
