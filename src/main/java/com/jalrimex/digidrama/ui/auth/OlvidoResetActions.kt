/*
 * Runs the two password-reset steps for the forgot-password screen: requesting a code, then
 * confirming it with the new password. Results are written into Compose state holders that the
 * screen passes in.
 */
package com.jalrimex.digidrama.ui.auth

import androidx.compose.runtime.MutableState
import com.jalrimex.digidrama.data.auth.ResultadoAuth

/** Pasos del restablecimiento de contrasena lanzados desde OlvidoScreen. */

internal suspend fun enviarSolicitudReset(
    vm: AuthViewModel, correoState: MutableState<String>, cargandoState: MutableState<Boolean>,
    exitoState: MutableState<String?>, pasoState: MutableState<Int>, errorState: MutableState<String?>,
) {
    val r = vm.solicitarReset(correoState.value)
    // Loading is cleared once the call returns, whatever the result.
    cargandoState.value = false
    // Success moves the screen to step 2, and an error leaves the step unchanged.
    when (r) {
        is ResultadoAuth.Ok -> { exitoState.value = "Te enviamos un codigo si el correo esta registrado"; pasoState.value = 2 }
        is ResultadoAuth.Error -> errorState.value = r.mensaje
    }
}

internal suspend fun confirmarCambioReset(
    vm: AuthViewModel,
    onCerrar: () -> Unit,
    correoState: MutableState<String>, codigoState: MutableState<String>, nuevaState: MutableState<String>,
    cargandoState: MutableState<Boolean>, exitoState: MutableState<String?>, errorState: MutableState<String?>,
) {
    val r = vm.confirmarReset(correoState.value, codigoState.value, nuevaState.value)
    cargandoState.value = false
    // On success the message is set before onCerrar closes the flow.
    when (r) {
        is ResultadoAuth.Ok -> { exitoState.value = "Contrasena actualizada. Entra con tu nueva clave"; onCerrar() }
        is ResultadoAuth.Error -> errorState.value = r.mensaje
    }
}
