/*
 * Builds one fixed dark Material 3 color scheme from a small public palette and applies it to any
 * composable content. The palette values stay public for direct use, the private scheme maps them
 * to Material roles, and the theme function always applies that scheme.
 */
package com.jalrimex.digidrama.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta oscura: fondo casi negro, superficies con tinte violeta, acento principal rosado y
// acento secundario ámbar.
val fondo = Color(0xFF0C0B10)
val superficie = Color(0xFF18161E)
val superficieAlta = Color(0xFF262430)
val acento = Color(0xFFFF4D6D)
val acentoCian = Color(0xFFFFB547)
val textoFuerte = Color(0xFFF0EEF6)
val textoSuave = Color(0xFF9E95AE)

/**
 * Container roles reuse the accent and raised surface colors, so each paired on-color is set to
 * stay readable over them.
 */
private val Oscuro: ColorScheme = darkColorScheme(
    primary = acento, onPrimary = Color(0xFF1A0008),
    primaryContainer = acento, onPrimaryContainer = Color(0xFF1A0008),
    secondary = acentoCian, onSecondary = Color(0xFF1A1200),
    secondaryContainer = superficieAlta, onSecondaryContainer = acentoCian,
    background = fondo, onBackground = textoFuerte,
    surface = superficie, onSurface = textoFuerte,
    surfaceVariant = superficieAlta, onSurfaceVariant = textoSuave,
    outline = Color(0xFF3A3545)
)

@Composable
fun DigiDramaTheme(content: @Composable () -> Unit) {
    // Only colors are overridden, so typography and shapes keep the Material defaults.
    MaterialTheme(colorScheme = Oscuro, content = content)
}
