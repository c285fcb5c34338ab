/*
 * Implements AuthService against a remote API. Every call runs on Dispatchers.IO, posts a named
 * action through ApiClient, and reads a JSON body whose "ok" flag decides success. Sign-up and
 * login share peticion, which stores the returned token in Sesion and builds a SesionUsuario with
 * aSesion. recuperar reuses the stored token to fetch the user, and the reset calls return only
 * success or the server's message.
 */
package com.jalrimex.digidrama.data.auth

import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthRemoto(
    private val api: ApiClient,
    private val sesion: Sesion
) : AuthService {

    /**
     * Email is trimmed and lowercased and the name is trimmed, but the password is sent exactly as
     * typed.
     */
    override suspend fun registrar(correo: String, nombre: String, clave: String): ResultadoAuth =
        peticion("registrar", mapOf("correo" to correo.trim().lowercase(),
                                     "nombre" to nombre.trim(),
                                     "password" to clave))

    override suspend fun entrar(correo: String, clave: String): ResultadoAuth =
        peticion("login", mapOf("correo" to correo.trim().lowercase(),
                                 "password" to clave))

    /**
     * Returns null without a request when no token is stored. A thrown error, a status other than
     * 200, a missing body, a false "ok" or a missing "usuario" also gives null, and so does a
     * JSONException from aSesion.
     */
    override suspend fun recuperar(usuarioId: Long): SesionUsuario? = withContext(Dispatchers.IO) {
        val tok = sesion.leerToken() ?: return@withContext null
        runCatching {
            val r = api.post("me", token = tok)
            val cuerpo = r.cuerpo
            if (r.codigo != 200 || cuerpo == null || !cuerpo.optBoolean("ok")) return@runCatching null
            val u = cuerpo.optJSONObject("usuario") ?: return@runCatching null
            aSesion(u)
        }.getOrNull()
    }

    suspend fun solicitarReset(correo: String): ResultadoAuth = withContext(Dispatchers.IO) {
        val r = runCatching {
            api.post("password_reset_solicitar",
                     mapOf("correo" to correo.trim().lowercase()))
        }.getOrNull() ?: return@withContext ResultadoAuth.Error("No se pudo conectar")
        val cuerpo = r.cuerpo ?: return@withContext ResultadoAuth.Error("Respuesta invalida")
        if (!cuerpo.optBoolean("ok")) {
            return@withContext ResultadoAuth.Error(cuerpo.optString("mensaje", "No pudimos enviar"))
        }
        // The reply carries no token here, so success wraps whatever sesion.leerSesionSintetica
        // returns.
        ResultadoAuth.Ok(sesion.leerSesionSintetica())
    }

    suspend fun confirmarReset(correo: String, codigo: String, nueva: String): ResultadoAuth =
        withContext(Dispatchers.IO) {
            val r = runCatching {
                api.post("password_reset_confirmar",
                         mapOf("correo" to correo.trim().lowercase(),
                               "codigo" to codigo.trim(),
                               "nueva" to nueva))
            }.getOrNull() ?: return@withContext ResultadoAuth.Error("No se pudo conectar")
            val cuerpo = r.cuerpo ?: return@withContext ResultadoAuth.Error("Respuesta invalida")
            if (!cuerpo.optBoolean("ok")) {
                return@withContext ResultadoAuth.Error(cuerpo.optString("mensaje", "No pudimos actualizar"))
            }
            ResultadoAuth.Ok(sesion.leerSesionSintetica())
        }

    /**
     * Only the body's "ok" flag is checked, not the HTTP status. The token is saved only after
     * "usuario" is found.
     */
    private suspend fun peticion(accion: String, campos: Map<String, String>): ResultadoAuth =
        withContext(Dispatchers.IO) {
            val r = runCatching { api.post(accion, campos) }.getOrNull()
                ?: return@withContext ResultadoAuth.Error("No se pudo conectar. Revisa tu conexion.")
            val cuerpo = r.cuerpo ?: return@withContext ResultadoAuth.Error("Respuesta invalida del servidor")
            if (!cuerpo.optBoolean("ok")) {
                return@withContext ResultadoAuth.Error(cuerpo.optString("mensaje", "Error del servidor"))
            }
            val tok = cuerpo.optString("token")
            val u = cuerpo.optJSONObject("usuario")
                ?: return@withContext ResultadoAuth.Error("Respuesta invalida del servidor")
            sesion.guardarToken(tok)
            // aSesion runs outside runCatching, so a user object without id, correo or nombre
            // throws to the caller.
            ResultadoAuth.Ok(aSesion(u))
        }

    private fun aSesion(json: JSONObject): SesionUsuario {
        // optString can give the text "null" for a JSON null, so blank and "null" both mean no
        // date.
        val subHastaRaw = json.optString("suscripcion_hasta", "")
            .takeIf { it.isNotBlank() && it != "null" }
        val dramaHastaRaw = json.optString("drama_hasta", "")
            .takeIf { it.isNotBlank() && it != "null" }
        return SesionUsuario(
            id = json.getLong("id"),
            correo = json.getString("correo"),
            nombre = json.getString("nombre"),
            suscripcionHasta = subHastaRaw?.let { parsearFechaISO(it) },
            emailVerificado = json.optInt("email_verificado", 1) == 1,
            permisoDrama = json.optInt("permiso_drama", 0),
            dramaHasta = dramaHastaRaw?.let { parsearFechaISO(it) }
        )
    }

    /** Convierte "yyyy-MM-dd..." al final de ese dia (23:59:59); null si no se puede leer. */
    private fun parsearFechaISO(s: String): Long? = runCatching {
        // Input shorter than "yyyy-MM-dd" returns null directly. Non-numeric parts throw inside
        // runCatching and also give null.
        if (s.length < 10) return null
        val parts = s.substring(0, 10).split("-").map { it.toInt() }
        val c = Calendar.getInstance()
        // clear drops the current time's leftover fields, so the result is exactly 23:59:59.000 in
        // the default time zone.
        c.clear()
        // Calendar months are zero-based, so a month part of 3 is passed as 2.
        c.set(parts[0], parts[1] - 1, parts[2], 23, 59, 59)
        c.timeInMillis
    }.getOrNull()
}
