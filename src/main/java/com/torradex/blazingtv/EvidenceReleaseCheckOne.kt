/*
 * Predicate that checks each candidate string with AddonClient.looksLikeRelease against fixed
 * expectedWords.
 */
package com.torradex.blazingtv

internal class EvidenceReleaseCheckOne(private val expectedWords: List<String>) : (String) -> Boolean {
    override fun invoke(candidate: String): Boolean =
        AddonClient.looksLikeRelease(candidate, expectedWords)
}
