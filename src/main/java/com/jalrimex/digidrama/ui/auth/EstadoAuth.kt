/*
 * Immutable auth screen state: sign-up mode, loading flag and error message.
 */
package com.jalrimex.digidrama.ui.auth

data class EstadoAuth(
    val registrando: Boolean = false,
    val cargando: Boolean = false,
    val error: String? = null,
)
