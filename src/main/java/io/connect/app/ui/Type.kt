/*
 * Shared Compose text styles, held in one object so screens reuse the same weights, sizes and
 * tracking.
 */
package io.connect.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Negative letterSpacing tightens the large Display and Number faces; Number sets lineHeight equal
 * to its 76 sp size, so lines add no extra leading.
 */
object Type {
    val Display = TextStyle(fontWeight = FontWeight.Black, fontSize = 46.sp, letterSpacing = (-1.8).sp, lineHeight = 50.sp)
    val Number = TextStyle(fontWeight = FontWeight.Black, fontSize = 76.sp, letterSpacing = (-3).sp, lineHeight = 76.sp)
    val Mono = TextStyle(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium, fontSize = 12.sp, letterSpacing = 1.4.sp)
    val Title = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 18.sp, letterSpacing = (-0.2).sp)
    val Body = TextStyle(fontWeight = FontWeight.Medium, fontSize = 16.sp, letterSpacing = (-0.1).sp)
    val Small = TextStyle(fontWeight = FontWeight.Medium, fontSize = 13.sp)
    val Button = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, letterSpacing = (-0.1).sp)
}
