/*
 * Cleanup for when the effect leaves composition. The screen listener is removed first, then the
 * player is released and cannot be used again.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Al salir de la composicion quita el listener y libera el player.
class DramaPlayerDisposableResult(
    private val player: ExoPlayer,
    private val listener: DramaPlayerScreenListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
