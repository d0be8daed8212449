/*
 * Orders streams by ascending downloadRequired; compareValues puts any null value first.
 */
package com.torradex.blazingtv

internal class DownloadRequiredOrder : Comparator<AddonClient.Stream> {
    override fun compare(o1: AddonClient.Stream, o2: AddonClient.Stream): Int =
        compareValues(o1.downloadRequired, o2.downloadRequired)
}
