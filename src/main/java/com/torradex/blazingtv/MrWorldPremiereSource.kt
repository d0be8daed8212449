/*
 * Flags ids that AddonClient recognizes as MrWorldPremiere and supplies the message shown for
 * them.
 */
package com.torradex.blazingtv

/** Source-page-only policy for MrWorldPremiere ids. */
object MrWorldPremiereSource {
    const val SOURCE_ONLY_MESSAGE =
        "Source page only. Open MrWorldPremiere in a web browser to watch."

    fun isSourceOnly(id: String): Boolean = AddonClient.isMrWorldPremiereId(id)
}
