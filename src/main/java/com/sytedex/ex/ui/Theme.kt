/*
 * Wraps content in a Material 3 light scheme built from one hex color, with secondary and tertiary
 * as more transparent copies of it.
 */
package com.sytedex.ex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SytedexTheme(themeHex: String, content: @Composable () -> Unit) {
    // A malformed hex makes parseColor throw, so the fixed purple is used.
    val primary = runCatching { Color(android.graphics.Color.parseColor(themeHex)) }.getOrElse { Color(0xFF7C4DFF) }
    MaterialTheme(colorScheme = lightColorScheme(primary = primary, secondary = primary.copy(alpha = .85f), tertiary = primary.copy(alpha = .72f)), content = content)
}
