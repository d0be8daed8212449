package com.torradex.blazingtv

/**
 * Request code; it must not clash with other request codes handled by the same activity.
 */
private const val REQ_MIC = 4711
