package com.torradex.blazingtv

/** One programme in the guide, with start and stop times in milliseconds. */
data class GuideSlot(val title: String, val startMs: Long, val stopMs: Long)
