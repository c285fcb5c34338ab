/*
 * Holds three icon lambdas created once and reused by the player screen on every recomposition.
 * Two put a white icon in a 38 dp circle filled with half-transparent black, one for close and one
 * for episodes. The third is a bare 20 dp close icon at 60 percent white. None takes arguments, so
 * they hold no state between calls.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the drama player screen: the round close and episodes
 * buttons and the small close icon.
 */
internal object ComposableSingletonsDramaPlayerScreen {
  /**
   * Modifier order matters here: size fixes the box first, clip then cuts it to a circle, and
   * background paints inside that clip. The result is a dark disc rather than a square.
   */
  val botonCerrar = composableLambdaInstance(562330949, false, @Composable {
    Box(
      modifier = Modifier.size(38.dp)
        .clip(CircleShape)
        .background(Color.Black.copy(alpha = 0.5f)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cerrar",
        tint = Color.White,
      )
    }
  })

  /**
   * This is laid out like the close button above, so only the image and the Episodios label
   * differ.
   */
  val botonEpisodios = composableLambdaInstance(1048915132, false, @Composable {
    Box(
      modifier = Modifier.size(38.dp)
        .clip(CircleShape)
        .background(Color.Black.copy(alpha = 0.5f)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.List,
        contentDescription = "Episodios",
        tint = Color.White,
      )
    }
  })

  /**
   * The 20 dp size is set on the Icon itself because no container wraps it.
   */
  val iconoCerrarLista = composableLambdaInstance(-1615352688, false, @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Cerrar",
      modifier = Modifier.size(20.dp),
      tint = Color.White.copy(alpha = 0.6f),
    )
  })
}
