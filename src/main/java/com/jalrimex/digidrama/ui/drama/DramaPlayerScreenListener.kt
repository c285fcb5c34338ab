/*
 * Listens to player state changes: it clears the loading-episode marker once playback is ready,
 * and when an episode ends it moves the pager one page forward if the series has another episode.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.jalrimex.digidrama.data.catalogo.Serie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Auto-avance al terminar: si existe el siguiente episodio, scroll a la siguiente pagina;
// si no, el player simplemente se detiene. Ademas ocultamos el indicador de carga
// en cuanto ExoPlayer este "ready".
class DramaPlayerScreenListener(
    private val pagerState: PagerState,
    private val serie: Serie,
    private val alcance: CoroutineScope,
    private val cargandoEp: MutableState<Int?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) cargandoEp.value = null
        if (state == Player.STATE_ENDED) {
            val siguiente = pagerState.currentPage + 1
            // With 3 episodes on page 2, the index is 3, which is not below 3, so nothing scrolls.
            if (siguiente < serie.episodios.size) {
                // The animated scroll suspends, so it runs in the given scope.
                alcance.launch { pagerState.animateScrollToPage(siguiente) }
            }
        }
    }
}
