package com.torradex.blazingtv

/**
 * The Live TV retry card; it has no members.
 */
internal object RetryEntry
