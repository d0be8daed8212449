/*
 * Orders season numbers ascending with season 0 last: 0, 2, 1 becomes 1, 2, 0.
 */
package com.torradex.blazingtv

internal class SeasonNumberOrder : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int =
        compareValues(if (o1 == 0) Int.MAX_VALUE else o1, if (o2 == 0) Int.MAX_VALUE else o2)
}
