/*
 * Declares an internal singleton object with no members or state.
 */
package com.torradex.blazingtv

internal object GuideEntry
