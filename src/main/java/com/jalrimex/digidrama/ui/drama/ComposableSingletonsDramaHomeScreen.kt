/*
 * Holds three icon lambdas, each built once when the object is first used and shared by every
 * caller, so the same instance is reused on each recomposition. Two draw the back arrow in
 * textoFuerte, and one draws the clear cross in textoSuave.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

/**
 * Shared composable lambdas used by the drama home screen: the back icons and the clear icon.
 */
internal object ComposableSingletonsDramaHomeScreen {
  /**
   * Passing false as the tracked flag tells the runtime not to watch this lambda for changes,
   * which fits because its body reads only constants and theme values.
   */
  val iconoVolverBusqueda = composableLambdaInstance(-1234546449, false, @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Volver",
      tint = textoFuerte,
    )
  })

  val iconoLimpiarBusqueda = composableLambdaInstance(1937053450, false, @Composable {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = "Limpiar",
      tint = textoSuave,
    )
  })

  /**
   * Draws the same back arrow as the first field, but it is a separate instance with its own key.
   */
  val iconoVolver = composableLambdaInstance(1806085043, false, @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Volver",
      tint = textoFuerte,
    )
  })
}
