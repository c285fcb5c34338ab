/*
 * Posts one named action of the auth API as a JSON object to base + accion, with the session token
 * as a Bearer header when given, and hands back the HTTP status and the JSON body (null when the
 * body is not a JSON object). Network errors are thrown to the caller.
 */
package com.jalrimex.digidrama.data.auth

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(private val base: String) {

    class Respuesta(val codigo: Int, val cuerpo: JSONObject?)

    private val cliente = OkHttpClient()

    fun post(accion: String, campos: Map<String, String> = emptyMap(), token: String? = null): Respuesta {
        val req = Request.Builder()
            .url(base + accion)
            .post(JSONObject(campos).toString().toRequestBody("application/json".toMediaType()))
        if (token != null) req.header("Authorization", "Bearer $token")
        cliente.newCall(req.build()).execute().use { resp ->
            val texto = resp.body?.string().orEmpty()
            return Respuesta(resp.code, runCatching { JSONObject(texto) }.getOrNull())
        }
    }
}
