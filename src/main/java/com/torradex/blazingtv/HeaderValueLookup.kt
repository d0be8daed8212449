/*
 * Returns the first header whose name equals wanted ignoring case; a blank value gives null
 * without trying later matches.
 */
package com.torradex.blazingtv

internal class HeaderValueLookup(private val headers: Map<String, String>) : (String) -> String? {
    override fun invoke(wanted: String): String? =
        headers.entries.firstOrNull { k -> k.key.equals(wanted, ignoreCase = true) }?.value
            ?.takeIf { it.isNotBlank() }
}
