/*
 * Fixed ARGB constants shared across the UI; every alpha byte is FF, so all colors are fully
 * opaque, and Theme maps Ink, Paper and Danger into the Material color scheme.
 */
package io.connect.app.ui

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
object Palette {
    // Neutral surfaces and text.
    val Paper       = Color(0xFFF4F2ED)  // app background
    val Surface     = Color(0xFFFFFFFF)
    val Ink         = Color(0xFF0B0B0C)  // primary
    val InkSoft     = Color(0xFF75747A)
    val InkFaint    = Color(0xFFB4B2AD)
    val Hairline    = Color(0xFFE3E0D9)

    // Accent.
    val Lilac       = Color(0xFFC9BFFB)
    val LilacDeep   = Color(0xFFA899F3)
    val LilacInk    = Color(0xFF4B3FA0)

    // Status.
    val Check       = Color(0xFF1F8A5B)
    val Danger      = Color(0xFFC8463D)
}
