/*
 * Robolectric tests that call the app's own service container directly, against a stub server
 * created with each test instance and stopped after each test. They cover the splash hand-off,
 * registration and password reset, how users are classified by drama permission and subscription
 * date, the ReelShort catalogue and stream address, and the history and favourites stores.
 */
package com.jalrimex.digidrama

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.jalrimex.digidrama.data.auth.ResultadoAuth
import com.jalrimex.digidrama.data.auth.SesionUsuario
import com.jalrimex.digidrama.data.historial.EntradaHistorial
import com.jalrimex.digidrama.ui.auth.AuthViewModel
import com.jalrimex.digidrama.ui.auth.RetoReset
import com.jalrimex.digidrama.ui.comun.EstadoSuscripcion
import com.jalrimex.digidrama.ui.comun.calcularEstado
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.ServidorStub
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A new stub is made for every test, because JUnit creates a fresh instance for each test
     * method; fin stops it.
     */
    private val servidor = ServidorStub()
    private val app = ApplicationProvider.getApplicationContext<DigiDramaApp>()
    private val c = app.contenedor

    @After fun fin() = servidor.detener()

    @Test fun splashAbreMainActivity() {
        ShadowChoreographer.setPaused(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var siguiente: Intent? = null // delay() corre en el reloj real; el looper avanza a la par
        // Polls at most 60 times, each with 50 ms of real sleep and 50 ms of looper time, about 3
        // s in all, and stops once the splash has started an activity.
        repeat(60) { if (siguiente == null) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); siguiente = shadowOf(splash).nextStartedActivity } }
        assertEquals(MainActivity::class.java.name, siguiente!!.component!!.className)
        assertTrue(splash.isFinishing)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test fun registroSinPermisoYRestablecerClave() = runBlocking {
        val r = c.auth.registrar(" Ana@Mail.com ", "Ana", "secreta1") as ResultadoAuth.Ok
        val u = c.auth.recuperar(r.sesion.id)!!
        // A new account has no drama permission yet, so it is classified as SinPermiso.
        assertTrue(clasificarUsuario(u) is EstadoSesion.SinPermiso)
        assertTrue(c.auth.entrar("ana@mail.com", "mala") is ResultadoAuth.Error)

        val vm = AuthViewModel(c.auth, c.sesion)
        assertEquals(RetoReset.Enviado, vm.solicitarCodigoReset("ana@mail.com"))
        assertTrue(vm.restablecer("ana@mail.com", "000000x", "nueva12") is RetoReset.Error)
        // The stub keeps the code it issued for each address in codigos; a made-up code fails, the
        // real one succeeds, and the new password then signs in.
        assertEquals(RetoReset.Enviado, vm.restablecer("ana@mail.com", servidor.codigos["ana@mail.com"]!!, "nueva12"))
        assertTrue(c.auth.entrar("ana@mail.com", "nueva12") is ResultadoAuth.Ok)
    }

    @Test fun clasificaPermisoYVencimiento() {
        val u = SesionUsuario(1, "a@b.c", "A", permisoDrama = 1)
        assertTrue(clasificarUsuario(u) is EstadoSesion.Activa)
        // A dramaHasta of 1 ms after the epoch is already past, so the permission alone does not
        // keep access; with no user at all the state is SinSesion.
        assertTrue(clasificarUsuario(u.copy(dramaHasta = 1L)) is EstadoSesion.SinPermiso)
        assertEquals(EstadoSesion.SinSesion, clasificarUsuario(null))
    }

    @Test fun estadoSuscripcionPorFecha() {
        val u = SesionUsuario(1, "a@b.c", "A")
        val ahora = System.currentTimeMillis()
        // With no end date, or one in the past, the state is Bloqueado; one hour left counts as
        // Prueba and two days left as Premium.
        assertEquals(EstadoSuscripcion.Bloqueado, calcularEstado(u))
        assertEquals(EstadoSuscripcion.Bloqueado, calcularEstado(u.copy(suscripcionHasta = ahora - 1000)))
        assertEquals(EstadoSuscripcion.Prueba, calcularEstado(u.copy(suscripcionHasta = ahora + 3_600_000)))
        assertEquals(EstadoSuscripcion.Premium, calcularEstado(u.copy(suscripcionHasta = ahora + 2 * 86_400_000L)))
    }

    @Test fun catalogoReelShortYEpisodios() = runBlocking {
        val cats = c.reelShort.homePorGeneros()
        assertEquals(listOf("Romance", "Venganza"), cats.map { it.nombre })
        // The first series of the second row, "Venganza", so its single tag is that row's name.
        val serie = cats[1].series[0]
        assertEquals("reelshort", serie.fuente)
        assertEquals(listOf("Venganza"), serie.etiquetas)
        val eps = c.reelShort.capitulos(serie.id)
        // Only the third chapter is locked, and one locked chapter is enough for esVip.
        assertEquals(listOf(false, false, true), eps.map { it.bloqueado })
        assertTrue(serie.copy(episodios = eps).esVip)
        assertTrue(c.reelShort.capitulos("rs:99").isEmpty())
        // The colon in the series id is percent-encoded in the path, and the episode number
        // becomes the file name.
        assertEquals("http://127.0.0.1:8787/video/rs%3A3/2.mp4", c.catalogo.urlDeStream(serie.id, 2))
    }

    @Test fun historialReemplazaYFavoritoAlterna() {
        fun e(ep: String, ts: Long) = EntradaHistorial("s", "S", "", ep, 1, "", "reelshort", ts)
        c.historial.registrar(e("1", 1)); c.historial.registrar(e("2", 2)); c.historial.registrar(e("1", 3))
        // Registering episode 1 again replaces its entry and moves it to the front: timestamps 1,
        // 2 and 3 for episodes 1, 2 and 1 load as "1", "2".
        assertEquals(listOf("1", "2"), c.historial.cargar().map { it.episodioId })
        c.historial.eliminarSerie("s")
        assertTrue(c.historial.cargar().isEmpty())
        // toggle returns the new state: true on the first call and false on the second.
        assertTrue(c.favoritos.toggle("s"))
        assertTrue(!c.favoritos.toggle("s"))
    }
}
