/*
 * Either a ready SesionUsuario or a user-facing error message.
 */
package com.jalrimex.digidrama.data.auth

/** Resultado de un intento de registro/login. */
sealed interface ResultadoAuth {
    data class Ok(val sesion: SesionUsuario) : ResultadoAuth
    data class Error(val mensaje: String) : ResultadoAuth
}
