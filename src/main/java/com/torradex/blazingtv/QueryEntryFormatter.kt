package com.torradex.blazingtv

/**
 * Formats a map entry as "key=value".
 */
internal object QueryEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        // Key and value are joined unescaped, so ("q", "tv") gives "q=tv".
        return "${entry.key}=${entry.value}"
    }
}
