/*
 * Contract for sign-up, login and restoring a stored session. Each call suspends, and the first
 * two report through ResultadoAuth.
 */
package com.jalrimex.digidrama.data.auth

interface AuthService {
    suspend fun registrar(correo: String, nombre: String, clave: String): ResultadoAuth
    suspend fun entrar(correo: String, clave: String): ResultadoAuth

    /** Recupera la sesion ya guardada (por ejemplo tras un reinicio) si el usuario esta autenticado. */
    suspend fun recuperar(usuarioId: Long): SesionUsuario?
}
