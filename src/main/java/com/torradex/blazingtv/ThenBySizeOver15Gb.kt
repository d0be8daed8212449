/*
 * Adds a two-bucket size rule after a base stream comparator; streams in the same bucket stay
 * tied.
 */
package com.torradex.blazingtv

internal class ThenBySizeOver15Gb(private val base: Comparator<AddonClient.Stream>) : Comparator<AddonClient.Stream> {
    override fun compare(o1: AddonClient.Stream, o2: AddonClient.Stream): Int {
        val c = base.compare(o1, o2); if (c != 0) return c
        // Streams over 15 GB sort after smaller (or unknown-size) ones.
        val p1 = if ((AddonClient.sizeGb(o1.size) ?: 0.0) > 15.0) 1 else 0
        val p2 = if ((AddonClient.sizeGb(o2.size) ?: 0.0) > 15.0) 1 else 0
        // For 20 GB vs 4 GB, compareValues(1, 0) is positive, so the 20 GB stream sorts later.
        return compareValues(p1, p2)
    }
}
