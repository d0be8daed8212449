/*
 * Three viewport alignment choices, each with a fixed integer code.
 */
package com.swordfish.libretrodroid

/**
 * An explicit value, unlike ordinal, survives reordering the constants.
 */
enum class ViewportAlignment(val value: Int) {
    CENTER(0),
    TOP(1),
    BOTTOM(2)
}
