package com.torradex.blazingtv

/**
 * Cleans Kodi catalog text that can arrive with bracket-style markup: strips
 * the tags and collapses whitespace, falling back to the trimmed raw text when
 * nothing is left.
 */
object KodiText {
    /**
     * Matches opening or closing tags such as [B], [/B] or [COLOR red].
     */
    private val BRACKET_TAG = Regex("""\[/?[A-Za-z]+(?:\s[^\]]*)?]""")
    private val WHITESPACE = Regex("""\s+""")

    fun clean(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val stripped = raw
            .replace(BRACKET_TAG, "")
            .replace(WHITESPACE, " ")
            .trim()
        // Text made only of tags, such as "[B][/B]", returns the trimmed raw text.
        return stripped.ifBlank { raw.trim() }
    }
}
