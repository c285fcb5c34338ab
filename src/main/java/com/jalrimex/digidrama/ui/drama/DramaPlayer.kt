/*
 * Full-screen player over the tabs: one vertical pager page per episode. The current page plays in
 * a shared ExoPlayer (a blank videoUrl is asked of the catalogue's stream call) and is recorded in
 * the history; a tap pauses or resumes, an ended episode moves to the next page, and the episode
 * list jumps straight to a page. A spinner shows until the episode is ready to play, and a play
 * sign while it is paused. A locked episode is shown as locked unless drama access is active.
 * The heart toggles the series as favourite.
 */
package com.jalrimex.digidrama.ui.drama

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.jalrimex.digidrama.data.catalogo.CatalogoDramaSdk
import com.jalrimex.digidrama.data.catalogo.CatalogoReelShort
import com.jalrimex.digidrama.data.catalogo.Serie
import com.jalrimex.digidrama.data.historial.EntradaHistorial
import com.jalrimex.digidrama.data.historial.FavoritosRepo
import com.jalrimex.digidrama.data.historial.HistorialRepo
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.superficie
import com.jalrimex.digidrama.ui.theme.textoFuerte
import kotlinx.coroutines.launch

/**
 * Keeps the state for one open series: a pager with one page per episode, the number of the
 * episode whose stream is loading (null when none), and flags for paused, favourite and the open
 * episode list. One ExoPlayer is remembered for the whole screen and reused by every page.
 */
@Composable
fun DramaPlayerScreen(
    serie: Serie,
    catalogo: CatalogoDramaSdk,
    @Suppress("UNUSED_PARAMETER") reelShort: CatalogoReelShort,
    historial: HistorialRepo,
    favoritos: FavoritosRepo,
    dramaActivo: Boolean,
    onVolverAtras: () -> Unit,
) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    // The page count comes from the series' episode list, so page index i is list position i, not
    // episode number i.
    val pagerState = rememberPagerState { serie.episodios.size }
    val cargandoEp = remember { mutableStateOf<Int?>(null) }
    val pausado = remember { mutableStateOf(false) }
    // Read once when the screen is first composed; after that it changes only through the heart
    // button.
    val favorito = remember { mutableStateOf(favoritos.esFavorito(serie.id)) }
    val verLista = remember { mutableStateOf(false) }
    val player = remember { ExoPlayer.Builder(contexto).build() }
    // The listener receives the pager state, the coroutine scope and the loading marker, which are
    // what it needs to act on player events.
    DisposableEffect(player) {
        val listener = DramaPlayerScreenListener(pagerState, serie, alcance, cargandoEp)
        player.addListener(listener)
        DramaPlayerDisposableResult(player, listener)
    }
    // Restarts whenever the current page changes and cancels the previous run. The player is
    // stopped first, so leaving a page silences its episode even when the new page is locked. A
    // locked page without drama access stops here, with nothing recorded or loaded.
    LaunchedEffect(pagerState.currentPage) {
        val ep = serie.episodios[pagerState.currentPage]
        player.stop()
        if (ep.bloqueado && !dramaActivo) return@LaunchedEffect
        // Recorded before the stream address is looked up, so the episode enters the history even
        // if no address is found. The stored genre is the series' first tag or empty; ReelShort
        // series carry their row's genre as their only tag, so a series opened from the Romance
        // row stores "Romance".
        historial.registrar(EntradaHistorial(serie.id, serie.titulo, serie.portadaUrl, ep.id, ep.numero,
            ep.titulo, serie.fuente, System.currentTimeMillis(), serie.etiquetas.firstOrNull().orEmpty()))
        // Uses the episode's own address when it has one; a blank one asks the catalogue by series
        // id and episode number. A null answer leaves the page with no playback and no spinner.
        val url = ep.videoUrl.ifBlank { catalogo.urlDeStream(serie.id, ep.numero) } ?: return@LaunchedEffect
        // Set before preparing so the spinner appears at once; it is matched by episode number, so
        // other pages never show it.
        cargandoEp.value = ep.numero
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        // A new episode always starts unpaused, which clears any pause left from the previous
        // page.
        pausado.value = false
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VerticalPager(pagerState, Modifier.fillMaxSize()) { pagina ->
            val ep = serie.episodios[pagina]
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Locked pages draw only the notice and the caption, never a video surface.
                if (ep.bloqueado && !dramaActivo) {
                    Text("Episodio ${ep.numero} bloqueado", color = textoFuerte)
                } else if (pagina == pagerState.currentPage) {
                    AndroidView(
                        factory = { SurfaceView(it).also { v -> player.setVideoSurfaceView(v) } },
                        modifier = Modifier.fillMaxSize().pointerInput(Unit, DramaPlayerTapHandler(player, pausado)),
                    )
                    if (cargandoEp.value == ep.numero) CircularProgressIndicator(color = acento)
                    if (pausado.value) Icon(Icons.Default.PlayArrow, "Pausado", Modifier.size(64.dp), tint = Color.White)
                }
                Text("${serie.titulo} · Episodio ${ep.numero}", color = Color.White,
                    modifier = Modifier.align(Alignment.BottomStart).padding(16.dp))
            }
        }
        Row(Modifier.align(Alignment.TopEnd).padding(12.dp)) {
            // toggle returns the new favourite state, which is stored to swap the icon.
            IconButton(onClick = { favorito.value = favoritos.toggle(serie.id) }) {
                Icon(if (favorito.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    "Favorito", tint = acento)
            }
            IconButton(onClick = { verLista.value = true }) {
                ComposableSingletonsDramaPlayerScreen.botonEpisodios(currentComposer, 0)
            }
            IconButton(onClick = onVolverAtras) {
                ComposableSingletonsDramaPlayerScreen.botonCerrar(currentComposer, 0)
            }
        }
        if (verLista.value) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(superficie).padding(12.dp)) {
                IconButton(onClick = { verLista.value = false }, Modifier.align(Alignment.End)) {
                    ComposableSingletonsDramaPlayerScreen.iconoCerrarLista(currentComposer, 0)
                }
                LazyColumn {
                    // Jumps by list index rather than by episode number, because pages follow list
                    // order. The panel closes first, and the scroll runs in the screen's scope
                    // because it suspends until the pager moves; the page change then restarts the
                    // playback effect above.
                    itemsIndexed(serie.episodios) { i, ep ->
                        Text("Episodio ${ep.numero}", color = textoFuerte, modifier = Modifier.fillMaxWidth()
                            .clickable {
                                verLista.value = false
                                alcance.launch { dramaPlayerScrollToPage(pagerState, i) }
                            }.padding(vertical = 8.dp))
                    }
                }
            }
        }
    }
}
