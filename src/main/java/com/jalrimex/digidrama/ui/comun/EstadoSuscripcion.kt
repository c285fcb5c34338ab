/*
 * Classifies a session's subscription end time into one of three display states and renders that
 * state as a compact badge and as a purchase banner. calcularEstado is the only place that does
 * the classification; both composables call it, then map the result to a color, an icon and a
 * text. Each composable also calls relojSuscripcion, which keeps its own clock state per call
 * site. During the last day before expiry, that clock writes a new timestamp every minute, so the
 * caller recomposes and classifies the session again.
 */
package com.jalrimex.digidrama.ui.comun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jalrimex.digidrama.data.auth.SesionUsuario
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.superficie
import com.jalrimex.digidrama.ui.theme.textoFuerte

import kotlinx.coroutines.delay

// Estados de la suscripcion
enum class EstadoSuscripcion { Premium, Prueba, Bloqueado }

/** Milisegundos de una hora y de un día, usados para el estado y las horas restantes. */
private const val MilisegundosHora = 60L * 60L * 1000L
private const val MilisegundosDia = 24L * MilisegundosHora

/** Paleta propia de las insignias de suscripcion. Premium reutiliza el acento de la app. */
private val AmarilloSuscripcion = Color(0xFFFFB300)
private val RojoSuscripcion = Color(0xFFFF4B91)

/**
 * Deriva el estado visible de una sesion a partir de su fecha de vencimiento.
 * Sin fecha (null) se trata como bloqueado.
 */
fun calcularEstado(usuario: SesionUsuario): EstadoSuscripcion {
    val fin = usuario.suscripcionHasta ?: return EstadoSuscripcion.Bloqueado
    // The value is negative once the end time has passed, so any past date falls into the first
    // branch below.
    val restante = fin - System.currentTimeMillis()
    return when {
        restante <= 0 -> EstadoSuscripcion.Bloqueado
        // The comparison uses <=, so exactly 86,400,000 ms left still counts as Prueba, and one
        // millisecond more counts as Premium.
        restante <= MilisegundosDia -> EstadoSuscripcion.Prueba
        else -> EstadoSuscripcion.Premium
    }
}

/**
 * Reloj que emite System.currentTimeMillis() a la cadencia adecuada.
 * Durante la prueba (faltan menos de 24 h) actualiza cada minuto para que las
 * horas y el banner avancen en vivo; fuera de la prueba devuelve un valor fijo
 * y el reloj queda inactivo.
 */
@Composable
private fun relojSuscripcion(usuario: SesionUsuario): Long {
    // remember keeps the timestamp across recompositions. Reading ahora.value in composition
    // subscribes the calling composable, so each write below triggers its recomposition.
    val ahora = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on the end date, so a new date cancels the loop and starts it again. Other changes to
    // usuario do not restart it.
    LaunchedEffect(usuario.suscripcionHasta) {
        while (true) {
            // A null end date becomes 0L, which gives a negative remainder, so the loop stops as
            // it does for an expired subscription.
            val restante = (usuario.suscripcionHasta ?: 0L) - System.currentTimeMillis()
            // The check runs before every wait. The loop exits on its first pass when the
            // subscription is outside the trial window, and after the minute in which the
            // remainder crosses zero.
            if (restante <= 0 || restante > MilisegundosDia) break
            delay(60_000)
            ahora.value = System.currentTimeMillis()
        }
    }
    return ahora.value
}

/**
 * Insignia compacta que muestra el plan y el tiempo restante del usuario.
 * Se redibuja sola cada minuto mientras el usuario esta en su dia de prueba.
 */
@Composable
fun BadgeSuscripcion(usuario: SesionUsuario, modifier: Modifier = Modifier) {
    val ahora = relojSuscripcion(usuario)
    val estado = calcularEstado(usuario)
    // With a null end date this is ahora minus ahora, which is 0. coerceAtLeast stops an expired
    // date from producing negative hours.
    val restante = ((usuario.suscripcionHasta ?: ahora) - ahora).coerceAtLeast(0)
    // Partial hours round up. For example, 5,400,000 ms (90 min) gives 1 whole hour plus a nonzero
    // remainder, so 2 h. Exactly 3,600,000 ms gives 1 h.
    val horas = restante / MilisegundosHora + if (restante % MilisegundosHora > 0) 1 else 0

    val color = when (estado) {
        EstadoSuscripcion.Premium -> acento
        EstadoSuscripcion.Prueba -> AmarilloSuscripcion
        EstadoSuscripcion.Bloqueado -> RojoSuscripcion
    }
    val icono = when (estado) {
        EstadoSuscripcion.Premium -> Icons.Filled.Star
        EstadoSuscripcion.Prueba -> Icons.Filled.HourglassBottom
        EstadoSuscripcion.Bloqueado -> Icons.Filled.Lock
    }
    val texto = when (estado) {
        // Premium shows whole days taken from the session rather than the hours computed above.
        EstadoSuscripcion.Premium -> "Premium · ${usuario.diasRestantes} dias"
        EstadoSuscripcion.Prueba -> "Prueba · $horas h"
        EstadoSuscripcion.Bloqueado -> "Bloqueado"
    }

    // The background is the state color at 14% opacity, and the content is drawn in the full
    // color. RoundedCornerShape(50) gives a pill shape.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.14f),
        contentColor = color,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the Premium star is tinted amber, against the accent color of its badge.
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (estado == EstadoSuscripcion.Premium) AmarilloSuscripcion else color,
            )
            Text(text = texto, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Tarjeta que aparece cuando el usuario esta en prueba (dia gratis) o bloqueado,
 * con un mensaje y un boton para comprar. No se muestra en Premium.
 */
@Composable
fun BannerSuscripcion(
    usuario: SesionUsuario,
    onComprar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The return value is ignored, but the call still subscribes this banner to the minute ticks,
    // so the banner updates or disappears when the state changes.
    relojSuscripcion(usuario)
    val estado = calcularEstado(usuario)
    // In Premium the banner returns before drawing anything, so it takes up no space.
    if (estado == EstadoSuscripcion.Premium) return

    val conRestante = estado == EstadoSuscripcion.Prueba
    val color = if (conRestante) AmarilloSuscripcion else RojoSuscripcion
    val mensaje = if (conRestante) {
        "Estas en tu dia de prueba. Compra DigiDrama para seguir viendo."
    } else {
        "Tu suscripcion esta vencida. Renueva para seguir viendo."
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = superficie,
    ) {
        // A translucent wash of the state color over the opaque superficie card. It sits inside
        // the outer Surface, whose rounded shape bounds it.
        Surface(color = color.copy(alpha = 0.12f)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = if (conRestante) {
                            Icons.Filled.HourglassBottom
                        } else {
                            Icons.Filled.Lock
                        },
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = color,
                    )
                    Text(
                        text = mensaje,
                        style = MaterialTheme.typography.bodyMedium,
                        color = textoFuerte,
                        modifier = Modifier.weight(1f),
                    )
                }

                // The click is passed straight to the caller. The button uses the state color, and
                // its label comes from the same conRestante flag.
                Button(
                    onClick = onComprar,
                    modifier = Modifier.align(Alignment.End),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = color,
                        contentColor = fondo,
                    ),
                ) {
                    Text(text = if (conRestante) "Comprar" else "Renovar")
                }
            }
        }
    }
}
