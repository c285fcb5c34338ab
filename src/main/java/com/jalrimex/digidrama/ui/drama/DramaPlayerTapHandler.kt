/*
 * Toggles playback on each single tap by pausing a playing player or starting a stopped one, and
 * keeps the shared paused flag in step with that choice.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

// Play/Pause con un toque.
internal class DramaPlayerTapHandler(
    private val player: ExoPlayer,
    private val pausado: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The branch depends only on isPlaying at the moment of the tap.
        detectTapGestures(
            onTap = {
                if (player.isPlaying) { player.pause(); pausado.value = true }
                else { player.play(); pausado.value = false }
            },
        )
    }
}
