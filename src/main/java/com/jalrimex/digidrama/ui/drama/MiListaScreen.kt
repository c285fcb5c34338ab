/*
 * "Mi Lista" tab: the series in the viewing history, newest first, one row each with the last
 * episode seen. Tapping a row reopens the series (its episodes are fetched again from its source);
 * the cross removes the series from the history.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrimex.digidrama.data.catalogo.CatalogoReelShort
import com.jalrimex.digidrama.data.catalogo.Serie
import com.jalrimex.digidrama.data.historial.HistorialRepo
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

/**
 * Shows one row per series from the history and keeps the list in local state, reloading it from
 * the repository after each removal.
 */
@Composable
fun MiListaScreen(
    padding: PaddingValues,
    historial: HistorialRepo,
    onAbrirSerie: (Serie) -> Unit,
    @Suppress("UNUSED_PARAMETER") reelShort: CatalogoReelShort,
) {
    // distinctBy keeps the first entry of each series, and the history comes back newest first, so
    // each row shows the latest episode seen. If a series was watched at episode 1 and later at
    // episode 2, the history loads as [2, 1] and the row reads "Episodio 2".
    var entradas by remember { mutableStateOf(historial.cargar().distinctBy { it.serieId }) }
    Box(Modifier.fillMaxSize().background(fondo).padding(padding)) {
        if (entradas.isEmpty()) {
            Text("Tu lista esta vacia", color = textoSuave, modifier = Modifier.align(Alignment.Center))
        } else LazyColumn(contentPadding = PaddingValues(12.dp)) {
            // Series ids are unique here after distinctBy, which the lazy list requires of its
            // keys.
            items(entradas, key = { it.serieId }) { e ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The reopened Serie carries only what the entry stored (id, title, cover
                        // and source) and an empty episode list.
                        onAbrirSerie(Serie(e.serieId, e.serieTitulo, "", e.seriePortada, 0, emptyList(), fuente = e.fuente))
                    }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the text all the width the remove button leaves free.
                    Column(Modifier.weight(1f)) {
                        Text(e.serieTitulo, color = textoFuerte, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("Episodio ${e.episodioNumero}", color = textoSuave, fontSize = 12.sp)
                    }
                    // Removes every entry of the series and then reloads instead of editing the
                    // local list, so the rows match what the repository holds; once the list is
                    // empty the screen switches to the empty message.
                    IconButton(onClick = {
                        historial.eliminarSerie(e.serieId)
                        entradas = historial.cargar().distinctBy { it.serieId }
                    }) { Icon(Icons.Default.Clear, "Quitar ${e.serieTitulo}", tint = textoSuave) }
                }
            }
        }
    }
}
