/*
 * Outcome of a password-reset step as OlvidoScreen reads it: the step went through, or a message.
 */
package com.jalrimex.digidrama.ui.auth

sealed interface RetoReset {
    data object Enviado : RetoReset
    data class Error(val mensaje: String) : RetoReset
}
