package com.torradex.blazingtv

/**
 * Timeline math for the guide grid. Programmes are resolved to a list of
 * [GuideSlot] that tiles [windowStart, windowEnd).
 */
object GuideTimeline {

    /**
     * Programmes are clipped to the window; a programme without a valid stop
     * time lasts [fallbackMinutes]. Spans with no programme are filled with a
     * "No guide data" slot, so the result is a chronological, gap-free tiling
     * of the window.
     */
    fun slots(
        programmes: List<LiveClient.Programme>,
        windowStart: Long,
        windowEnd: Long,
        fallbackMinutes: Int,
    ): List<GuideSlot> {
        require(windowEnd > windowStart)
        val clipped = programmes
            .mapNotNull { p ->
                val s = p.startMs.takeIf { it > 0 } ?: return@mapNotNull null
                // A stop at or before the start counts as missing, so with fallbackMinutes 30 the
                // programme ends at s + 1,800,000 ms.
                val e = p.stopMs.takeIf { it > s } ?: (s + fallbackMinutes * 60_000L)
                val cs = maxOf(windowStart, s)
                val ce = minOf(windowEnd, e)
                // Programmes lying wholly outside the window clip to an empty span and are
                // dropped.
                if (ce <= cs) null else GuideSlot(p.title.ifBlank { "—" }, cs, ce)
            }
            .sortedBy { it.startMs }

        val out = mutableListOf<GuideSlot>()
        var cursor = windowStart
        for (c in clipped) {
            // A hole before this programme is filled; an overlap with the previous
            // slot is clipped away by starting this one at the cursor.
            if (c.startMs > cursor) {
                out += GuideSlot("No guide data", cursor, c.startMs)
            }
            val start = maxOf(cursor, c.startMs)
            if (c.stopMs > start) {
                out += c.copy(startMs = start)
                // Start is at least the cursor and stop exceeds start, so the cursor only moves
                // forward.
                cursor = c.stopMs
            }
            if (cursor >= windowEnd) break
        }
        // With no usable programmes, this single filler covers the whole window.
        if (cursor < windowEnd) {
            out += GuideSlot("No guide data", cursor, windowEnd)
        }
        return out
    }

    /**
     * Horizontal pixel offset of [timeMs] from [windowStart] at
     * [pixelsPerMinute]. Floors at zero for times before the window.
     */
    fun positionPx(timeMs: Long, windowStart: Long, pixelsPerMinute: Int): Int {
        val elapsedMs = (timeMs - windowStart).coerceAtLeast(0L)
        // Multiplying before dividing keeps sub-minute precision: 90,000 ms at 4 px/min gives 6
        // px.
        return (elapsedMs * pixelsPerMinute / 60_000L).toInt()
    }
}
