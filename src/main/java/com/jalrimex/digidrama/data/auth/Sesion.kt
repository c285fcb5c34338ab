/*
 * Stores the signed-in user's id and a token in the "sesion" preferences DataStore, reached
 * through the Context.store extension. abrir and guardarToken each write one key, and cerrar
 * removes both keys in a single edit. usuarioId emits again whenever the stored id changes, while
 * leerToken suspends only long enough to read the current value. leerSesionSintetica builds a
 * fixed SesionUsuario without touching storage.
 */
package com.jalrimex.digidrama.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Sesión local: id del usuario ingresado y su token. */
class Sesion(private val context: Context) {

    /**
     * Stored values are found by these key names, so renaming one leaves values already saved
     * under the old name unread.
     */
    private val claveUsuario = longPreferencesKey("usuario_id")
    private val claveToken = stringPreferencesKey("token")

    /** Flow del id del usuario ingresado, o null si no hay sesión. */
    val usuarioId: Flow<Long?> = context.store.data.map { it[claveUsuario] }

    /**
     * Overwrites any earlier id but leaves a previously saved token in place.
     */
    suspend fun abrir(id: Long) {
        context.store.edit { it[claveUsuario] = id }
    }

    suspend fun cerrar() {
        context.store.edit {
            it.remove(claveUsuario)
            it.remove(claveToken)
        }
    }

    suspend fun guardarToken(token: String) {
        context.store.edit { it[claveToken] = token }
    }

    /**
     * first() takes the current snapshot of the stored data, giving null when no token has been
     * saved.
     */
    suspend fun leerToken(): String? =
        context.store.data.map { it[claveToken] }.first()

    /**
     * Sesión "sintética":
     *  - id=0L, correo y nombre vacíos.
     *  - suscripcionHasta=null → se considera activa.
     *  - emailVerificado=false.
     *  - permisoDrama y dramaHasta con sus valores por defecto → sin drama activo.
     */
    fun leerSesionSintetica(): SesionUsuario = SesionUsuario(
        id = 0L,
        correo = "",
        nombre = "",
        suscripcionHasta = null,
        emailVerificado = false
    )
}
