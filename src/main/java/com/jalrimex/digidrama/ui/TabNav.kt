package com.jalrimex.digidrama.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Una pestana de navegacion: nombre e icono. */
internal data class TabNav(val nombre: String, val icono: ImageVector)
