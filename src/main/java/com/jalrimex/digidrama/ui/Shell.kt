/*
 * Builds the main screen: a bottom navigation bar that switches between four tab screens, with a
 * drama player drawn on top of them once a series is opened. The selected tab index and the opened
 * series are remembered Compose state. Each of the first three tabs gets the same abrirSerie
 * callback, so any of them can open the player. When a series has no episodes yet, abrirSerie
 * fetches them in a coroutine from one of two sources, then either opens the series or shows a
 * snackbar. Setting the opened series back to null hides the player and shows the tab that was
 * selected before.
 */
package com.jalrimex.digidrama.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jalrimex.digidrama.DigiDramaApp
import com.jalrimex.digidrama.data.auth.SesionUsuario
import com.jalrimex.digidrama.data.catalogo.Serie
import com.jalrimex.digidrama.ui.drama.DramaHomeScreen
import com.jalrimex.digidrama.ui.drama.DramaPlayerScreen
import com.jalrimex.digidrama.ui.drama.MiListaScreen
import com.jalrimex.digidrama.ui.drama.ParaTiScreen
import com.jalrimex.digidrama.ui.perfil.PerfilScreen
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.textoSuave
import kotlinx.coroutines.launch

/** Nav inferior. */
private val TABS_NAV = listOf(
    TabNav("Inicio", Icons.Default.Home),
    TabNav("Para Ti", Icons.Default.AutoAwesome),
    TabNav("Mi Lista", Icons.AutoMirrored.Filled.List),
    TabNav("Perfil", Icons.Default.Person),
)

/**
 * Shell de navegación:
 *  - Tabs inferiores: Inicio, Para Ti, Mi Lista, Perfil.
 *  - Player de drama: se abre SOBRE las tabs al tocar una serie.
 */
@Composable
fun Shell(
    contenedor: DigiDramaApp.Contenedor,
    usuario: SesionUsuario,
) {
    // Indexes TABS_NAV. Values 0 to 3 match the branches of the when below. Because it uses
    // remember rather than rememberSaveable, it returns to 0 when the activity is recreated.
    var tabActual by remember { mutableStateOf(0) }
    /** Si no es null, la serie con su lista de capítulos YA resuelta, mostrada sobre las tabs. */
    var serieAbierta by remember { mutableStateOf<Serie?>(null) }
    // The same state object feeds the Scaffold's SnackbarHost and abrirSerie, so messages raised
    // while loading appear inside the Scaffold.
    val snackbar = remember { SnackbarHostState() }
    // Bound to this composable, so coroutines launched here are cancelled when Shell leaves the
    // composition.
    val alcance = rememberCoroutineScope()

    /**
     * Abre una serie en el player. Si la serie llega sin capítulos, se piden
     * antes de abrir; si no hay ninguno, se avisa con un snackbar.
     */
    val abrirSerie: (Serie) -> Unit = { s ->
        if (s.episodios.isNotEmpty()) {
            // A series that already has episodes opens at once, with no fetch.
            serieAbierta = s
        } else {
            alcance.launch {
                val eps = try {
                    // Only the exact value "reelshort" goes to reelShort. Any other fuente value,
                    // including an empty one, goes to catalogo.
                    if (s.fuente == "reelshort") {
                        contenedor.reelShort.capitulos(s.id)
                    } else {
                        contenedor.catalogo.episodiosDeSerie(s.id)
                    }
                } catch (_: Throwable) {
                    // A failure in either fetch becomes an empty list, so the user sees the same
                    // snackbar as for a series with no episodes.
                    emptyList()
                }

                if (eps.isEmpty()) {
                    // showSnackbar suspends until the message is dismissed or times out, which is
                    // why it runs inside the launched coroutine.
                    snackbar.showSnackbar("Esta serie no tiene episodios disponibles")
                } else {
                    // copy keeps every other field of the tapped series, so on this path the
                    // player always gets a non-empty episode list.
                    serieAbierta = s.copy(episodios = eps)
                }
            }
        }
    }

    // The Box layers the player over the whole Scaffold, bottom bar included, so the open player
    // covers the navigation.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar(containerColor = fondo) {
                    // The index i links each item to tabActual, so the order of TABS_NAV must
                    // match the branch numbers of the when.
                    TABS_NAV.forEachIndexed { i, t ->
                        NavigationBarItem(
                            selected = tabActual == i,
                            onClick = { tabActual = i },
                            icon = { Icon(t.icono, t.nombre) },
                            label = { Text(t.nombre) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = acento,
                                selectedTextColor = acento,
                                indicatorColor = acento.copy(alpha = 0.10f),
                                unselectedIconColor = textoSuave,
                                unselectedTextColor = textoSuave,
                            ),
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { pad ->
            when (tabActual) {
                // pad is passed on so the content is not drawn under the bottom bar.
                0 -> DramaHomeScreen(
                    pad,
                    contenedor.reelShort,
                    abrirSerie,
                )
                1 -> ParaTiScreen(
                    pad,
                    contenedor.historial,
                    contenedor.reelShort,
                    abrirSerie,
                )
                2 -> MiListaScreen(
                    pad,
                    contenedor.historial,
                    abrirSerie,
                    contenedor.reelShort,
                )
                // This screen receives no pad. Its first callback goes back to Inicio, the second
                // runs sesion.cerrar on alcance, and the third does nothing.
                3 -> PerfilScreen(
                    usuario,
                    { tabActual = 0 },
                    { alcance.launch { contenedor.sesion.cerrar() } },
                    {},
                )
            }
        }

        // Player de drama, deslizándose desde abajo sobre las tabs.
        AnimatedVisibility(
            visible = serieAbierta != null,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            // serieAbierta is already null while the player slides out, so the last opened series
            // is kept for that exit. Copying it into a local val allows a smart cast, which a
            // delegated var does not allow.
            var ultima by remember { mutableStateOf(serieAbierta) }
            if (serieAbierta != null) ultima = serieAbierta
            val s = ultima
            if (s != null) {
                // onVolverAtras only clears serieAbierta. tabActual is left unchanged, so the same
                // tab reappears under the player as it slides away.
                DramaPlayerScreen(
                    serie = s,
                    catalogo = contenedor.catalogo,
                    reelShort = contenedor.reelShort,
                    historial = contenedor.historial,
                    favoritos = contenedor.favoritos,
                    dramaActivo = usuario.dramaActivo,
                    onVolverAtras = { serieAbierta = null },
                )
            }
        }
    }
}
