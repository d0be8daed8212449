/*
 * Gives a regex MatchResult's matched text, for use as a mapping function.
 */
package com.torradex.blazingtv

import kotlin.text.MatchResult

internal object MatchResultValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String =
        match.value
}
