package com.torradex.blazingtv

/**
 * It has no members and is private to this file.
 */
internal object RetryEntry
