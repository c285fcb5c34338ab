/*
 * Builds a recommendation grid from the user's viewing history and the catalogue's genre rows. On
 * entry, a LaunchedEffect loads history entries and ranks their genres by how often each appears.
 * It then fills a list with unseen series, first from the most-watched genres and then from every
 * category. Two remembered state values, cargando and recomendaciones, select what is shown: a
 * spinner, an empty message, or a three-column poster grid with a title drawn over it. Tapping a
 * poster passes its Serie to onAbrirSerie.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalrimex.digidrama.data.catalogo.CatalogoReelShort
import com.jalrimex.digidrama.data.catalogo.Serie
import com.jalrimex.digidrama.data.historial.HistorialRepo
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.superficie
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

@Composable
fun ParaTiScreen(
    padding: PaddingValues,
    historial: HistorialRepo,
    reelShort: CatalogoReelShort,
    onAbrirSerie: (Serie) -> Unit
) {
    // cargando starts true so the spinner shows before the effect has run; remember keeps both
    // values across recompositions.
    var cargando by remember { mutableStateOf(true) }
    var recomendaciones by remember { mutableStateOf<List<Serie>>(emptyList()) }

    // Keyed on Unit, so the load runs once each time the screen enters composition; recompositions
    // do not reload it.
    LaunchedEffect(Unit) {
        cargando = true
        val entradas = historial.cargar()
        // Ids of series already in the history, used by both passes below to keep watched series
        // out of the results.
        val seriesVistas = entradas.map { it.serieId }.toSet()

        // Contar generos mas vistos
        val frecGeneros = mutableMapOf<String, Int>()
        for (entrada in entradas) {
            if (entrada.genero.isNotBlank()) {
                // Example: entries with genres Romance, Romance, Drama give {Romance=2, Drama=1};
                // blank genres are skipped and never rank.
                frecGeneros[entrada.genero] = (frecGeneros[entrada.genero] ?: 0) + 1
            }
        }
        // sortedByDescending is stable and mutableMapOf keeps insertion order, so genres with
        // equal counts stay in the order they were first seen; the example gives [Romance, Drama].
        val generosOrdenados = frecGeneros.entries.sortedByDescending { it.value }.map { it.key }

        // Buscar series de esos generos y mezclar
        val categorias = try { reelShort.homePorGeneros() } catch (_: Throwable) { emptyList() }

        // If homePorGeneros throws, categorias is empty, both passes add nothing, and the screen
        // falls through to the empty message.
        val resultado = mutableListOf<Serie>()
        // Ids already placed in resultado; a series listed under several categories is therefore
        // added only once.
        val agregadas = mutableSetOf<String>()

        // Primero: series de los generos que mas ve
        for (genero in generosOrdenados) {
            // Genres from history are matched to category names ignoring case; a watched genre
            // with no matching category contributes nothing.
            val cat = categorias.firstOrNull { it.nombre.equals(genero, ignoreCase = true) }
            if (cat != null) {
                // Every unseen series of a matched genre is added, in a fresh random order on each
                // load, with no size limit in this pass.
                for (serie in cat.series.shuffled()) {
                    if (serie.id !in seriesVistas && serie.id !in agregadas) {
                        resultado += serie
                        agregadas.add(serie.id)
                    }
                }
            }
        }

        // Luego: relleno con series de todas las categorias
        for (cat in categorias.shuffled()) {
            // The 60 limit is checked only before each category, so the list can exceed it: at 55
            // items, a category with 20 new series brings it to 75. If the first pass already
            // reached 60, the fill pass adds nothing.
            if (resultado.size >= 60) break
            for (serie in cat.series.shuffled()) {
                if (serie.id !in seriesVistas && serie.id !in agregadas) {
                    resultado += serie
                    agregadas.add(serie.id)
                }
            }
        }

        // Writing these state values recomposes the screen out of the loading branch.
        recomendaciones = resultado
        cargando = false
    }

    Box(
        modifier = Modifier.fillMaxSize().background(fondo).padding(padding)
    ) {
        if (cargando) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = acento)
            }
        } else if (recomendaciones.isEmpty()) {
            // Reached when the history is empty, the catalogue call failed, or every catalogued
            // series is already in the history.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.AutoAwesome, null, Modifier.size(64.dp), tint = textoSuave)
                    Spacer(Modifier.height(16.dp))
                    Text("Para Ti", color = textoFuerte, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("Reproduce algunas series y\nte recomendaremos más",
                        color = textoSuave, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
        } else {
            // The first grid item is a spacer of status-bar height plus 40dp, so the first row
            // starts below the overlaid title.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Deja sitio para el titulo superpuesto
                item(key = "header") { Spacer(Modifier.statusBarsPadding().height(40.dp)) }

                // Filas de 3 posters
                items(recomendaciones, key = { it.id }) { serie ->
                    Column(
                        Modifier.fillMaxWidth().aspectRatio(0.64f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(superficie)
                            .clickable { onAbrirSerie(serie) }
                    ) {
                        // aspectRatio(0.64f) derives the cell height from the column width;
                        // weight(1f) gives the image all of that height not taken by the title
                        // text.
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            AsyncImage(
                                model = serie.portadaUrl,
                                contentDescription = serie.titulo,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                            )
                            // The VIP badge takes precedence; PROX appears only on non-VIP series
                            // whose episode list is empty.
                            if (serie.esVip) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("VIP", color = Color(0xFFFFD700), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                                        modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                            .background(Color(0x99000000)).padding(horizontal = 6.dp, vertical = 2.dp))
                                }
                            } else if (serie.episodios.isEmpty()) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("PROX", color = Color(0xFF8AB4FF), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                        modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                            .background(Color(0x99000000)).padding(horizontal = 6.dp, vertical = 2.dp))
                                }
                            }
                        }
                        // The title is limited to two lines and ellipsised so that it does not
                        // crowd the poster.
                        Text(serie.titulo, color = textoFuerte, fontSize = 11.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp))
                    }
                }
            }
        }

        // Declared after the grid in the same Box, so it draws on top of the scrolling posters. It
        // appears only in the grid state, because the empty state shows its own heading.
        if (!cargando && recomendaciones.isNotEmpty()) {
            Text("Para Ti ✨", color = textoFuerte, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp))
        }
    }
}
