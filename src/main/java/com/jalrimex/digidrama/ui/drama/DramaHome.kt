/*
 * Home tab: the ReelShort rows, one per genre, with a search field over them. Typing filters every
 * row's series by title into one result list; the back arrow leaves the search and the cross
 * clears it. Tapping a poster hands its Serie to onAbrirSerie.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalrimex.digidrama.data.catalogo.CatalogoReelShort
import com.jalrimex.digidrama.data.catalogo.Categoria
import com.jalrimex.digidrama.data.catalogo.Serie
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.superficie
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

/**
 * Holds two pieces of state: the loaded rows, which are null while loading, and the query text.
 * The body is chosen in this order: loading spinner, empty message, search results when the query
 * has non-space text, and otherwise the genre rows.
 */
@Composable
fun DramaHomeScreen(
    padding: PaddingValues,
    reelShort: CatalogoReelShort,
    onAbrirSerie: (Serie) -> Unit,
) {
    var categorias by remember { mutableStateOf<List<Categoria>?>(null) }
    var busqueda by remember { mutableStateOf("") }
    // Keyed on Unit, so the rows are fetched once when the screen enters composition, not on every
    // recomposition. Any failure becomes an empty list, which shows the "no series" message
    // instead of a spinner that never ends.
    LaunchedEffect(Unit) {
        categorias = try { reelShort.homePorGeneros() } catch (_: Throwable) { emptyList() }
    }
    Column(Modifier.fillMaxSize().background(fondo).padding(padding)) {
        OutlinedTextField(
            value = busqueda,
            onValueChange = { busqueda = it },
            placeholder = { Text("Buscar series", color = textoSuave) },
            singleLine = true,
            leadingIcon = if (busqueda.isEmpty()) null else {
                {
                    // Setting the query to empty also hides both icons and brings back the genre
                    // rows.
                    IconButton(onClick = { busqueda = "" }) {
                        ComposableSingletonsDramaHomeScreen.iconoVolverBusqueda(currentComposer, 0)
                    }
                }
            },
            trailingIcon = if (busqueda.isEmpty()) null else {
                {
                    IconButton(onClick = { busqueda = "" }) {
                        ComposableSingletonsDramaHomeScreen.iconoLimpiarBusqueda(currentComposer, 0)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
        )
        // Copied to a local so the null and empty checks below can smart-cast; the delegated state
        // property itself cannot be smart-cast.
        val cats = categorias
        when {
            cats == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = acento)
            }
            cats.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No hay series disponibles", color = textoSuave)
            }
            // A query made only of spaces is blank, so it keeps the genre rows on screen while the
            // icons still show.
            busqueda.isNotBlank() -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
                // Series are gathered from all rows and deduplicated by id, because one series can
                // sit in several genre rows and the list keys its items by id, which must be
                // unique. The trimmed query is matched anywhere in the title, ignoring case:
                // "heredera" finds "La heredera vuelve".
                val halladas = cats.flatMap { it.series }.distinctBy { it.id }
                    .filter { it.titulo.contains(busqueda.trim(), ignoreCase = true) }
                items(halladas, key = { it.id }) { serie ->
                    Text(serie.titulo, color = textoFuerte, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onAbrirSerie(serie) }.padding(vertical = 10.dp))
                }
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The row key joins the category id with its name, because lazy keys must be
                // unique within the list.
                items(cats, key = { it.id + it.nombre }) { cat ->
                    Text(cat.nombre, color = textoFuerte, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Series are keyed by id within each row, so a row must not hold the same
                        // series twice.
                        items(cat.series, key = { it.id }) { serie -> Poster(serie, onAbrirSerie) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Poster(serie: Serie, onAbrirSerie: (Serie) -> Unit) {
    // Fixed 110 by 190 dp card: the 150 dp cover leaves 40 dp for a title of at most two lines,
    // cut with an ellipsis.
    Column(
        Modifier.size(110.dp, 190.dp).clip(RoundedCornerShape(10.dp)).background(superficie)
            .clickable { onAbrirSerie(serie) }
    ) {
        // Crop fills the 110 by 150 dp box whatever the cover's aspect ratio, trimming the
        // overflow; the title doubles as the image's content description.
        AsyncImage(
            model = serie.portadaUrl,
            contentDescription = serie.titulo,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().size(110.dp, 150.dp),
        )
        Text(serie.titulo, color = textoFuerte, fontSize = 11.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
