/*
 * Stand-in for the two servers the app talks to, on this machine (127.0.0.1:8787, the address in
 * res/values/settings.xml): the account API (registrar, login, me, password_reset_solicitar,
 * password_reset_confirmar) and the drama catalogue (provider home, chapters, stream). Users,
 * tokens and reset codes live in memory; the catalogue's genre rows and each series' chapters come
 * from stubs/catalogo.json. Reset codes are not mailed: they are kept in `codigos`. New accounts
 * have no drama permission; `conceder` is the administrator's grant of permission and dates.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServidorStub(puerto: Int = 8787) {
    private class Cuenta(val id: Long, val correo: String, val nombre: String, var clave: String) {
        var permisoDrama = 0
        var dramaHasta: String? = null
        var suscripcionHasta: String? = null
    }

    private val cuentas = mutableMapOf<String, Cuenta>()
    private val tokens = mutableMapOf<String, Cuenta>()
    val codigos = mutableMapOf<String, String>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    private val datos = JSONObject(File("stubs/catalogo.json").readText())
    private val baseVideo = "http://127.0.0.1:$puerto/video/"

    init {
        servidor.createContext("/api/") { ex -> synchronized(this) { atender(ex) } }
        servidor.start()
    }

    fun detener() = servidor.stop(0)

    /** Lo que hace el administrador: da el permiso de drama y fija sus fechas (yyyy-MM-dd, o null sin fecha). */
    fun conceder(correo: String, dramaHasta: String?, suscripcionHasta: String?) = synchronized(this) {
        val c = cuentas.getValue(correo)
        c.permisoDrama = 1
        c.dramaHasta = dramaHasta
        c.suscripcionHasta = suscripcionHasta
    }

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path.removePrefix("/api/")
        val (codigo, cuerpo) = when {
            ex.requestMethod == "POST" -> cuenta(ruta, JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" }),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ruta.matches(Regex("provider/[^/]+/home")) -> 200 to JSONObject().put("data",
                JSONObject().put("categories", datos.getJSONArray("categories"))).toString()
            ruta.startsWith("chapters/") -> 200 to JSONObject().put("episodes",
                datos.getJSONObject("chapters").optJSONArray(ruta.removePrefix("chapters/")) ?: JSONArray()).toString()
            ruta == "stream" -> {
                val q = ex.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                200 to JSONObject().put("url", baseVideo + URLEncoder.encode(q["bookId"], "UTF-8") + "/" + q["episode"] + ".mp4").toString()
            }
            else -> 404 to "{}"
        }
        val bytes = cuerpo.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun cuenta(accion: String, p: JSONObject, token: String?): Pair<Int, String> {
        val correo = p.optString("correo")
        val c = cuentas[correo]
        fun error(m: String) = 200 to JSONObject().put("ok", false).put("mensaje", m).toString()
        fun sesion(c: Cuenta): Pair<Int, String> {
            val tok = UUID.randomUUID().toString().also { tokens[it] = c }
            return 200 to JSONObject().put("ok", true).put("token", tok).put("usuario", JSONObject()
                .put("id", c.id).put("correo", c.correo).put("nombre", c.nombre).put("permiso_drama", c.permisoDrama)
                .put("drama_hasta", c.dramaHasta).put("suscripcion_hasta", c.suscripcionHasta)).toString()
        }
        return when (accion) {
            "registrar" -> if (c != null) error("El correo ya esta registrado")
                else sesion(Cuenta(cuentas.size + 1L, correo, p.optString("nombre"), p.optString("password")).also { cuentas[correo] = it })
            "login" -> if (c == null || c.clave != p.optString("password")) error("Correo o contrasena incorrectos") else sesion(c)
            "me" -> tokens[token]?.let { sesion(it) } ?: (401 to JSONObject().put("ok", false).toString())
            "password_reset_solicitar" -> {
                if (c != null) codigos[correo] = (100000..999999).random().toString()
                200 to JSONObject().put("ok", true).toString()
            }
            "password_reset_confirmar" -> if (c == null || codigos[correo] != p.optString("codigo")) error("Codigo invalido")
                else { c.clave = p.optString("nueva"); codigos.remove(correo); 200 to JSONObject().put("ok", true).toString() }
            else -> 404 to "{}"
        }
    }
}
