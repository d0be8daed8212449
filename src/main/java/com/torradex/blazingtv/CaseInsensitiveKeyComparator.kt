/*
 * Orders string map entries by their keys compared in lowercase, so keys that differ only in case
 * tie and values never decide.
 */
package com.torradex.blazingtv

import kotlin.comparisons.compareValues

/**
 * Orders map entries by their key, ignoring case.
 */
internal class CaseInsensitiveKeyComparator : Comparator<Map.Entry<String, String>> {
    override fun compare(
        o1: Map.Entry<String, String>,
        o2: Map.Entry<String, String>,
    ): Int {
        val k1 = o1.key.lowercase()
        val k2 = o2.key.lowercase()
        return compareValues(k1, k2)
    }
}
