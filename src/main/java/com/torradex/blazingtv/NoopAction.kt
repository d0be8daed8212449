/*
 * Does nothing when invoked; fills a () -> Unit slot harmlessly.
 */
package com.torradex.blazingtv

internal object NoopAction : () -> Unit {
    override fun invoke() {}
}
