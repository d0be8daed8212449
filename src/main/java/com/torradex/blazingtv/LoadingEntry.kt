package com.torradex.blazingtv

/**
 * Placeholder card shown while the channel catalog loads.
 */
internal object LoadingEntry
