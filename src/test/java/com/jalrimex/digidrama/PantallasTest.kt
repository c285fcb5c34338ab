/*
 * Compose UI tests that run MainActivity under Robolectric on a tall 400 by 1400 dp screen,
 * against a stub server made for each test. Each test starts signed out. Tests that need the home
 * screen register an account, grant it access through the stub and open the session before the
 * activity starts. Helpers wait up to 10 s for a text to appear before acting on it.
 */
package com.jalrimex.digidrama

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import com.jalrimex.digidrama.data.auth.ResultadoAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ServidorStub
import java.time.LocalDate

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PantallasTest {
    private val servidor = ServidorStub()
    private val c = ApplicationProvider.getApplicationContext<DigiDramaApp>().contenedor

    /**
     * Closes any session an earlier test left open, so the app opens on the sign-in screens.
     */
    @Before fun inicio() = runBlocking { c.sesion.cerrar() }
    @After fun fin() = servidor.detener()

    private fun app(pasos: ComposeUiTest.() -> Unit) =
        runAndroidComposeUiTest<MainActivity>(effectContext = StandardTestDispatcher()) { pasos() }

    private fun ComposeUiTest.esperar(texto: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.campo(etiqueta: String) = onNode(hasSetTextAction() and hasText(etiqueta))

    /**
     * Requiring a click action skips plain text with the same words, and the wait covers screens
     * that are still loading.
     */
    private fun ComposeUiTest.boton(texto: String) {
        val m = hasText(texto) and hasClickAction()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        onNode(m).performClick()
    }

    private fun entrarConAcceso() = runBlocking {
        val r = c.auth.registrar("ana@mail.com", "Ana", "secreta1") as ResultadoAuth.Ok
        // The date 30 days ahead is what the profile later shows as "Premium · 30 dias".
        servidor.conceder("ana@mail.com", null, LocalDate.now().plusDays(30).toString())
        c.sesion.abrir(r.sesion.id)
    }

    /** Abre la serie desde Inicio, espera su episodio 1 y cierra el player. */
    private fun ComposeUiTest.verSerie(titulo: String) {
        esperar(titulo)
        onNodeWithText(titulo).performClick()
        esperar("$titulo · Episodio 1")
        onNodeWithContentDescription("Cerrar").performClick()
        // Waits until the caption is gone, so the next step runs on the tabs and not on the
        // closing player.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("$titulo · Episodio 1").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun registroEntradaYBloqueo() = app {
        boton("No tengo cuenta, crear una")
        esperar("Nombre")
        campo("Nombre").performTextInput("Ana")
        campo("Correo").performTextInput("ana@mail.com")
        campo("Contrasena").performTextInput("secreta1")
        campo("Repetir contrasena").performTextInput("otra")
        boton("Crear cuenta")
        // Checked right after the click, without waiting, so the mismatch message must already be
        // on screen.
        onNodeWithText("Las contrasenas no coinciden").assertExists()
        campo("Repetir contrasena").performTextReplacement("secreta1")
        boton("Crear cuenta")
        esperar("Sin acceso a DigiDrama")
        boton("Cerrar sesión")
        esperar("Ya tengo cuenta")

        // Granting a past date to the same account makes the next sign-in land on the
        // expired-access screen.
        servidor.conceder("ana@mail.com", LocalDate.now().minusDays(1).toString(), null)
        boton("Ya tengo cuenta")
        esperar("Olvide mi contrasena")
        campo("Correo").performTextInput("ana@mail.com")
        campo("Contrasena").performTextInput("secreta1")
        boton("Entrar")
        esperar("Tu acceso a DigiDrama ha vencido")
    }

    @Test fun inicioBuscaYReproduce() {
        entrarConAcceso()
        app {
            esperar("Romance")
            onNodeWithText("Venganza").assertExists()
            // The search box is the only text field on the home screen.
            onNode(hasSetTextAction()).performTextInput("heredera")
            onNodeWithText("La heredera vuelve").assertExists()
            onNodeWithText("Amor en la ciudad").assertDoesNotExist()
            // "Limpiar" is the cross's description; clearing the query brings all rows back.
            onNodeWithContentDescription("Limpiar").performClick()
            esperar("Amor en la ciudad")

            onNodeWithText("Amor en la ciudad").performClick()
            esperar("Amor en la ciudad · Episodio 1")
            onNodeWithContentDescription("Episodios").performClick()
            // Picks the list entry, which is clickable and matches the whole text, and not the
            // caption "Amor en la ciudad · Episodio 3".
            boton("Episodio 3")
            esperar("Amor en la ciudad · Episodio 3")
            onNodeWithContentDescription("Cerrar").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Amor en la ciudad · Episodio 3").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Romance").assertExists()
        }
    }

    @Test fun miListaMuestraYQuita() {
        entrarConAcceso()
        app {
            verSerie("Cartas de verano")
            boton("Mi Lista")
            esperar("Cartas de verano")
            onNodeWithText("Episodio 1").assertExists()
            onNodeWithContentDescription("Quitar Cartas de verano").performClick()
            esperar("Tu lista esta vacia")
        }
    }

    @Test fun paraTiPoneElGeneroVistoPrimero() {
        entrarConAcceso()
        app {
            verSerie("Amor en la ciudad")
            // The genre stored in the history comes from the row the series was opened from.
            assertEquals("Romance", c.historial.cargar().first().genero)
            boton("Para Ti")
            esperar("Para Ti ✨")
            onNodeWithText("Amor en la ciudad").assertDoesNotExist()
            // Gives a reading-order score of y times 10 000 plus x: a lower row always scores
            // higher, and within a row x decides, as long as x stays below 10 000 px. A node at y
            // 200 and x 50 scores 2 000 050.
            fun orden(t: String) = onNodeWithText(t).fetchSemanticsNode().positionInRoot.let { it.y * 10_000 + it.x }
            val primero = orden("Cartas de verano")
            // The watched series is left out, and "Cartas de verano" must come before the other
            // two.
            assertTrue(listOf("La heredera vuelve", "Traicion en la mansion").all { orden(it) > primero })
        }
    }

    @Test fun perfilMuestraSuscripcionYCierraSesion() {
        entrarConAcceso()
        app {
            esperar("Romance")
            boton("Perfil")
            esperar("ana@mail.com")
            onNodeWithText("Ana").assertExists()
            onNodeWithText("Premium · 30 dias").assertExists()
            // "Atras" goes back to the home tab, where the rows show again.
            onNodeWithContentDescription("Atras").performClick()
            esperar("Romance")
            boton("Perfil")
            boton("Cerrar sesión")
            esperar("Olvide mi contrasena")
        }
    }
}
