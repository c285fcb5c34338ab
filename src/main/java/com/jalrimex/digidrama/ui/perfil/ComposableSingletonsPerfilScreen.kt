/*
 * Holds a composable lambda as an object property. It draws the back arrow, which flips in
 * right-to-left layouts, labels it "Atras" for accessibility and tints it with textoFuerte.
 */
package com.jalrimex.digidrama.ui.perfil

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jalrimex.digidrama.ui.theme.textoFuerte

object ComposableSingletonsPerfilScreen {
    // Icono de volver atras, instancia unica reutilizada.
    internal val iconoVolver: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atras", tint = textoFuerte)
    }
}
