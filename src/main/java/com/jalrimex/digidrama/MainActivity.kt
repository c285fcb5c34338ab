/*
 * Works out which access state a user is in and shows a lock screen when DigiDrama access is
 * missing or expired. produceSesion reads the stored user id from contenedor.sesion, fetches the
 * user with contenedor.auth.recuperar and maps the result to an EstadoSesion with
 * clasificarUsuario. PantallaSinPermiso picks its wording with the same expiry test and hands
 * sign-out to the caller through onCerrarSesion.
 */
package com.jalrimex.digidrama

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalrimex.digidrama.data.auth.SesionUsuario
import com.jalrimex.digidrama.ui.Shell
import com.jalrimex.digidrama.ui.auth.AuthScreen
import com.jalrimex.digidrama.ui.auth.AuthViewModel
import com.jalrimex.digidrama.ui.theme.DigiDramaTheme
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Muestra, segun el estado de sesion, la espera, el acceso, el bloqueo o la app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contenedor = (application as DigiDramaApp).contenedor
        setContent {
            DigiDramaTheme {
                val estado by produceSesion(contenedor)
                val alcance = rememberCoroutineScope()
                when (val e = estado) {
                    EstadoSesion.Cargando -> Box(Modifier.fillMaxSize().background(fondo))
                    EstadoSesion.SinSesion ->
                        AuthScreen(viewModel(factory = AuthViewModel.factory(contenedor.auth, contenedor.sesion)))
                    is EstadoSesion.SinPermiso ->
                        PantallaSinPermiso(e.usuario) { alcance.launch { contenedor.sesion.cerrar() } }
                    is EstadoSesion.Activa -> Shell(contenedor, e.usuario)
                }
            }
        }
    }
}

@Composable
internal fun PantallaSinPermiso(usuario: SesionUsuario, onCerrarSesion: () -> Unit) {
    // This matches the expired branch of clasificarUsuario, so a user whose permisoDrama is 0, or
    // any value other than 1, gets the no-access wording instead.
    val vencido = usuario.permisoDrama == 1 && !usuario.dramaActivo
    val titulo = if (vencido) "Tu acceso a DigiDrama ha vencido" else "Sin acceso a DigiDrama"
    val mensaje = if (vencido) {
        "Hola ${usuario.nombre}! Tu suscripcion de DigiDrama ha expirado. Contacta al administrador para renovarla."
    } else {
        "Hola ${usuario.nombre}! Tu cuenta no tiene el permiso de DigiDrama activado. Contacta al administrador para habilitarlo."
    }
    Box(modifier = Modifier.fillMaxSize().background(fondo), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = acento,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = titulo,
                color = textoFuerte,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = mensaje,
                color = textoSuave,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The screen does not sign out by itself; it only calls the callback given by the
            // caller.
            TextButton(onClick = onCerrarSesion) {
                Text("Cerrar sesión", color = acento, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// Deriva el estado de sesión a partir de un usuario ya consultado: sin usuario es
// SinSesion, permisoDrama == 0 o un permiso vencido (permisoDrama == 1 sin
// dramaActivo) es SinPermiso y cualquier otro caso es Activa.
internal fun clasificarUsuario(usuario: SesionUsuario?): EstadoSesion = when {
    // The null check comes first so that the later branches can read usuario through a smart cast.
    usuario == null -> EstadoSesion.SinSesion
    // Only 0 and 1 are tested, so permisoDrama 2 with dramaActivo false falls through to Activa.
    usuario.permisoDrama == 0 -> EstadoSesion.SinPermiso(usuario)
    usuario.permisoDrama == 1 && !usuario.dramaActivo -> EstadoSesion.SinPermiso(usuario)
    else -> EstadoSesion.Activa(usuario)
}

// Observa el id de usuario guardado y consulta su estado al abrir la app.
// Si no hay id guardado, pasa a SinSesion de inmediato; si lo hay, consulta hasta
// 4 veces con pausas de 1,5 s. Si ninguna consulta responde, el estado sigue en
// Cargando.
//
// Después revalida periódicamente en segundo plano: cada 10 s mientras el estado
// sea Cargando y cada 5 min cuando ya es estable. Cada cambio del id guardado
// vuelve a consultar el estado (o pasa a SinSesion si el id desaparece).
@Composable
internal fun produceSesion(contenedor: DigiDramaApp.Contenedor): State<EstadoSesion> =
    produceState<EstadoSesion>(initialValue = EstadoSesion.Cargando) {
        val id = contenedor.sesion.usuarioId.first()
        if (id == null) {
            value = EstadoSesion.SinSesion
        } else {
            // intento runs from 1 to 4, so recuperar is called at most four times, and a non-null
            // user ends the loop early.
            for (intento in 1 until 5) {
                val usuario = contenedor.auth.recuperar(id)
                if (usuario != null) {
                    value = clasificarUsuario(usuario)
                    break
                }
                // No pause follows the fourth attempt, so four null answers add about 4.5 s of
                // waiting on top of the calls.
                if (intento < 4) delay(1500)
            }
        }
        // This loop runs as a child coroutine of the producer scope, in parallel with the collect
        // below, and both stop when the composable leaves composition.
        launch {
            while (true) {
                // The interval is read again on each pass, so a state that leaves Cargando moves
                // to the 5 min pace only after the pending 10 s wait.
                val ms = if (value == EstadoSesion.Cargando) 10_000L
                else 300_000L
                delay(ms)
                // A missing id or a failed query skips this pass and keeps the current value until
                // the next wait.
                val usuarioId = contenedor.sesion.usuarioId.first() ?: continue
                val usuario = contenedor.auth.recuperar(usuarioId) ?: continue
                val nuevoEstado = clasificarUsuario(usuario)
                if (nuevoEstado != value) value = nuevoEstado
            }
        }
        // collect suspends for as long as the flow emits, and a null from recuperar here leaves
        // the state unchanged.
        contenedor.sesion.usuarioId.collect { usuarioId ->
            if (usuarioId == null) value = EstadoSesion.SinSesion
            else contenedor.auth.recuperar(usuarioId)?.let { value = clasificarUsuario(it) }
        }
    }
